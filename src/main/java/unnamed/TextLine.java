package unnamed;

/**
 * One laid-out piece of DialogBox text: its row, its x offset within the row, its colour index and
 * the text itself.
 */
final class TextLine
{
    int row;
    int x;
    int colorIndex;
    String text;

    TextLine(int row, int x, int colorIndex, String text)
    {
        this.row = row;
        this.x = x;
        this.colorIndex = colorIndex;
        this.text = text;
    }
}
