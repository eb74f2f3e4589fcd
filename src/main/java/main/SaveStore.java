/*
 * Wraps an RMS record store behind a method per store name, each taking an operation code. Any
 * call that opens a store first fills an empty one with 109 blank records, so reads and writes by
 * id find records to act on; record counts its fill in progress and repaints the canvas after each
 * record. Both methods keep the open store in the same recordStore field, so a store opened by
 * either stays in use until a close or delete.
 */
package main;

import javax.microedition.rms.RecordStore;

public final class SaveStore
{
	private RecordStore recordStore;
	private GameCanvas gameCanvas;
	/**
	 * Counts blank records added during a fill, reaching 109, then goes back to 0.
	 */
	public static int progress;

	public SaveStore(GameCanvas canvas)
	{
		this.gameCanvas = canvas;
	}

	// operation: 0 打开, 1 读取, 2 写入, 3 删除, 4 关闭
	public final byte[] record(int recordId, byte[] data, int operation)
	{
		try
		{
			// Close and delete are handled first and never open or fill the store.
			if (operation == 4)
			{
				if (this.recordStore != null)
				{
					this.recordStore.closeRecordStore();
					this.recordStore = null;
				}
				return null;
			}

			if (operation == 3)
			{
				if (this.recordStore != null)
				{
					this.recordStore.closeRecordStore();
					this.recordStore = null;
				}
				RecordStore.deleteRecordStore("baxian");
				return null;
			}

			if (this.recordStore == null)
			{
				this.recordStore = RecordStore.openRecordStore("baxian", true);
			}

			// Each blank record is 198 bytes with first byte -1; the eighth one added is 396
			// bytes.
			if (this.recordStore.getNumRecords() == 0)
			{
				byte[] defaultRecord = new byte[198];
				defaultRecord[0] = -1;

				byte[] specialRecord = new byte[396];
				specialRecord[0] = -1;

				for (int i = 0; i < 109; i++)
				{
					if (i == 7)
					{
						this.recordStore.addRecord(specialRecord, 0, specialRecord.length);
					}
					else
					{
						this.recordStore.addRecord(defaultRecord, 0, defaultRecord.length);
					}
					progress++;
					// refresh repaints and waits for painting, so each added record is shown
					// before the next.
					this.gameCanvas.refresh();
				}
				progress = 0;
			}

			if (operation == 0)
			{
				return null;
			}

			// Codes other than 0 to 4 just open and fill the store and return null; a write with
			// null data or an unknown id throws, is caught and returns null.
			if (operation != 1)
			{
				if (operation == 2)
				{
					this.recordStore.setRecord(recordId, data, 0, data.length);
				}
			}
			else
			{
				return this.recordStore.getRecord(recordId);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Same operations as record on the "genius" store, but without progress updates,
	 * and exceptions are swallowed without printing.
	 */
	public final byte[] sharedRecord(int recordId, byte[] data, int operation)
	{
		try
		{
			if (operation == 4)
			{
				if (this.recordStore != null)
				{
					this.recordStore.closeRecordStore();
					this.recordStore = null;
				}
				return null;
			}

			if (operation == 3)
			{
				if (this.recordStore != null)
				{
					this.recordStore.closeRecordStore();
					this.recordStore = null;
				}
				RecordStore.deleteRecordStore("genius");
				return null;
			}

			if (this.recordStore == null)
			{
				this.recordStore = RecordStore.openRecordStore("genius", true);
			}

			if (this.recordStore.getNumRecords() == 0)
			{
				byte[] defaultRecord = new byte[198];
				defaultRecord[0] = -1;

				byte[] specialRecord = new byte[396];
				specialRecord[0] = -1;

				for (int i = 0; i < 109; i++)
				{
					if (i == 7)
					{
						this.recordStore.addRecord(specialRecord, 0, specialRecord.length);
					}
					else
					{
						this.recordStore.addRecord(defaultRecord, 0, defaultRecord.length);
					}
				}
			}

			if (operation == 0)
			{
				return null;
			}

			if (operation != 1)
			{
				if (operation == 2)
				{
					this.recordStore.setRecord(recordId, data, 0, data.length);
				}
			}
			else
			{
				return this.recordStore.getRecord(recordId);
			}
		}
		catch (Exception e)
		{
			return null;
		}
		return null;
	}
}
