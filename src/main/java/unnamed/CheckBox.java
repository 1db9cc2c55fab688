/*
 * Form check box drawn as a single image child whose frame reflects both the checked flag and the
 * panel's selected mode. handleCommand reacts to posted events: 100 toggles, 104 without data
 * resets, 106 appends name=value& to the form data string carried by the event, and 118 passes the
 * value to appendParam while checked. layout sizes the panel from that child plus padding.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class CheckBox extends BasePanel {

    private String value;
    private String name;

    /**
     * Shared by all instances and loaded from /check.png; if loading fails it stays null and the
     * next constructor tries again.
     */
    private static SpriteImage checkImage;

    private boolean checked;

    private CheckBox(String value, String name) {
        this.value = value;
        this.name = this.fieldName = name;
        this.setSpacing(2, 2, 0);
        if (checkImage == null) {
            try {
                checkImage = new SpriteImage("/check.png");
            } catch (Exception e) {
                checkImage = null;
            }
        }

        this.children = new ContentItem[1];
        this.children[0] = ContentItem.createImage(0, checkImage, 4);
    }

    /**
     * A null value yields no box at all.
     */
    public static CheckBox create(String value, String name) {
        if (value == null) {
            return null;
        } else {
            return new CheckBox(value, name);
        }
    }

    public final void setChecked(boolean checked) {
        this.checked = checked;
        // frames 0/1: normal unchecked/checked, 2/3: mode 1 unchecked/checked
        int frame = this.selected == 1 ? 2 : 0;
        // E.g. selected 1 and checked gives frame 2 + 1 = 3; any other selected value while
        // unchecked gives 0.
        if (this.checked) {
            ++frame;
        }

        ((ContentItem) this.children[this.children.length - 1])
                .setIndex(frame);
    }

    /**
     * Recomputes the frame after the parent applies the mode, so the image follows selected while
     * checked stays unchanged.
     */
    public final void setMode(int mode) {
        super.setMode(mode);
        int frame = this.selected == 1 ? 2 : 0;
        if (this.checked) {
            ++frame;
        }

        ((ContentItem) this.children[this.children.length - 1])
                .setIndex(frame);
    }

    protected final void applyStyles(String[][] items) {
    }

    public final void setSize(int width, int height) {
    }

    /**
     * Returns -1 when validateSize rejects the bounds, 2 when the resulting width exceeds
     * bounds[1], otherwise 0. The child gets bounds[0] minus twice padLeft with -1 as its second
     * bound, e.g. bounds {100, 80} and padLeft 2 give it 96; the panel is the child's size plus
     * twice the padding.
     */
    public final int layout(int[] bounds, boolean refresh) {
        if (this.validateSize(bounds) == -1) {
            return -1;
        } else {
            int limit = bounds[1];
            int available = bounds[0];
            int result = 0;
            this.children[0].layout(new int[]{available - 2 * this.padLeft, -1}, refresh);
            this.contentHeight = this.children[0].height;
            this.contentWidth = this.children[0].width;
            this.clipWidth = this.contentWidth;
            this.width = this.clipWidth + 2 * this.padLeft;
            this.clipHeight = this.contentHeight;
            this.height = this.clipHeight + 2 * this.padTop;
            if (this.width > limit) {
                result = 2;
            }

            return result;
        }
    }

    protected final void paintContent(Graphics g) {
    }

    protected final boolean handleCommand(InputEvent event) {
        switch (event.code) {
            // The event is cleared so it is consumed, yet the method still ends by returning
            // false.
            case 100:
                this.setChecked(!this.checked);
                event.clear();
                break;
            case 104:
                // A 104 carrying a group name unchecks radio buttons; only the reset (no data) is for boxes.
                if (!this.checked || event.data != null) {
                    return false;
                }

                this.setChecked(false);
                return true;
            // Only a checked box contributes to the form data.
            case 106:
                if (!this.checked) {
                    return false;
                }

                // append "name=value&" to the collected form data
                String data = (String) event.data;
                // E.g. data a=1& with name x becomes a=1&x= followed by the value as encoded by
                // UrlEncoder.encode, then &.
                StringBuffer buffer = new StringBuffer(String.valueOf(data));
                String key = this.name;
                String encoded = UrlEncoder.encode(this.value);
                event.data = buffer.append(key).append("=").append(encoded)
                        .append("&").toString();
                return true;
            case 118:
                // After appendParam the case falls out of the switch and returns false.
                if (this.checked) appendParam(event, this.value);
        }

        return false;
    }

    protected final void checkLoading() {
    }

}
