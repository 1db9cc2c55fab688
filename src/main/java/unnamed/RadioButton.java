/*
 * Shows a single icon whose frame reflects both the selected state and the checked state, and
 * handles the form commands of a radio button. Checking through code 100 turns the event into a
 * group-wide 104 broadcast, which unchecks the other checked buttons with the same group name.
 * When checked, the button adds its group and encoded value to submission strings through codes
 * 106 and 118.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class RadioButton extends BasePanel
{

    private String groupName;
    private String value;
    private boolean checked;
    /**
     * Shared by all buttons; the first constructor loads it. It stays null if loading fails, and
     * the next constructor tries again.
     */
    private static SpriteImage radioIcon;

    private RadioButton(String value, String groupName)
    {
        this.value = value;
        // The group name also serves as the base panel's field name.
        this.groupName = this.fieldName = groupName;

        setSpacing(2, 2, 0);

        if (radioIcon == null)
        {
            try
            {
                radioIcon = new SpriteImage("/radio.png");
            }
            catch (Exception e)
            {

                radioIcon = null;
            }
        }

        this.children = new ContentItem[1];

        this.children[0] = ContentItem.createImage(
                0,
                radioIcon,
                4);
    }

    public static RadioButton create(String value, String groupName)
    {
        return new RadioButton(value, groupName);
    }

    @Override
    protected final void applyStyles(String[][] styles)
    {

    }

    public final void setSize(int w, int h)
    {

    }

    /**
     * Icon frame: 0 unselected and unchecked, 1 unselected and checked, 2 selected and unchecked,
     * 3 selected and checked.
     */
    public final void setMode(int mode)
    {
        super.setMode(mode);

        int idx = this.selected == 1 ? 2 : 0;

        if (this.checked)
        {
            idx++;
        }

        ((ContentItem) this.children[0]).setIndex(idx);
    }

    private void setChecked(boolean flag)
    {
        // No change means no frame update.
        if (flag == this.checked)
        {
            return;
        }

        this.checked = flag;

        int idx = this.selected == 1 ? 2 : 0;

        if (this.checked)
        {
            idx++;
        }

        ((ContentItem) this.children[0]).setIndex(idx);
    }

    /**
     * Returns -1 if the base rejects sizes, 2 when the padded width exceeds sizes[1], else 0. The
     * icon gets the width minus both side paddings and an unbounded height (-1).
     */
    public final int layout(int[] sizes, boolean forced)
    {
        if (super.validateSize(sizes) == -1)
        {
            return -1;
        }

        int maxWidth = sizes[0];
        int lineWidth = sizes[1];
        int status = 0;

        this.children[0].layout(new int[]
        {
            maxWidth - (this.padLeft << 1), -1
        }, forced);

        this.contentHeight = this.children[0].contentHeight;
        this.contentWidth = this.children[0].contentWidth;
        this.clipWidth = this.contentWidth;
        this.width = this.clipWidth + (this.padLeft << 1);
        this.clipHeight = this.contentHeight;
        this.height = this.clipHeight + (this.padTop << 1);

        if (this.width > lineWidth)
        {
            status = 2;
        }

        return status;
    }

    protected final void paintContent(Graphics g)
    {

    }

    /**
     * Code 100 checks the button and rewrites the event into a type 10, code 104 broadcast
     * carrying the group name, wrapped in a type 100, code 105 message; it returns false if
     * already checked. Code 104 unchecks this button only when it is checked and in the named
     * group.
     */
    protected final boolean handleCommand(InputEvent event)
    {

        switch (event.code)
        {
            case 100:
                if (this.checked)
                {
                    return false;
                }

                setChecked(true);
                event.clear();
                event.type = 10;
                event.code = 104;
                event.data = this.groupName;
                this.message = new InputEvent();
                this.message.type = 100;
                this.message.code = 105;
                this.message.data = event;
                return true;

            case 104:
                if (this.checked && this.groupName.equals(event.data))
                {
                    setChecked(false);
                    event.clear();
                    break;
                }

                return false;

            case 106:
                if (!this.checked)
                {
                    return false;
                }

                String str = (String) event.data;
                // Appends "group=value&" with the value URL-encoded, so successive checked buttons
                // build one query string; unchecked buttons leave data alone.
                event.data = new StringBuffer().append(str).append(this.groupName).append("=").append(UrlEncoder.encode(this.value)).append("&").toString();
                return true;

            case 118:
                if (this.checked) appendParam(event, this.value);
                break;
        }

        return false;
    }

    protected final void checkLoading()
    {

    }
}
