/*
 * A full-screen panel that guides the user through pressing seven keys in order and records their
 * codes. It starts in an intro state with a title bar, scrolling help text and a bottom prompt,
 * and any key moves it to binding. While binding, paint shows the help image under a dark overlay
 * with a flashing per-step key image and a text prompt. update loads each step's image and drives
 * the intro scroll, and onKeyPressed validates and stores each code. State 0 means finished, and
 * only then does getKeyCodes return the array. setSize must run before setContent, because the
 * content height and banners use lineHeight and topBarHeight. In binding states, topBarHeight,
 * panelHeight and contentHeight are reused as image layout values.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 按键检测面板
 * <p>
 * 提供按键绑定引导流程（逐个绑定方向键/查看游戏帮助图）
 * 支持预设按键码跳过检测，以及自定义帮助图展示模式
 * </p>
 *
 */
public final class KeyTestPanel implements ComponentListener, PointerListener {
    // 界面状态常量
    /** 初始状态 */
    private static final int STATE_INIT = 1;
    /** 绑定按键中 */
    private static final int STATE_BINDING = 2;
    /** 按键冲突（已绑定过） */
    private static final int STATE_CONFLICT = 3;
    /** 再次冲突，需重新开始 */
    private static final int STATE_RESTART = 4;
    /** 紧凑模式下第一个按键与预设一致 */
    private static final int STATE_FIRST_MATCH = 5;
    /** 紧凑模式下第二个按键与预设一致 */
    private static final int STATE_SECOND_MATCH = 6;

    /** 需要绑定的按键总数 */
    private static final int TOTAL_KEYS = 7;

    /** 提示文本数组（每个按键的引导文字） */
    private final String[] keyHints = new String[] {
            "\u041d\u0430\u0436\u043c\u0438\u0442\u0435(\u041b\u0435\u0432\u0430\u044f \u043a\u043b\u0430\u0432\u0438\u0448\u0430)",
            "\u041d\u0430\u0436\u043c\u0438\u0442\u0435(\u0412\u043d\u0438\u0437)",
            "\u041d\u0430\u0436\u043c\u0438\u0442\u0435(O\u043a)",
            "\u041d\u0430\u0436\u043c\u0438\u0442\u0435(\u041f\u0440\u0430\u0432\u0430\u044f \u043a\u043b\u0430\u0432\u0438\u0448\u0430)",
            "\u041d\u0430\u0436\u043c\u0438\u0442\u0435(\u0412\u0432\u0435\u0440\u0445)",
            "\u041d\u0430\u0436\u043c\u0438\u0442\u0435(\u041d\u0430\u043b\u0435\u0432\u043e)",
            "\u041d\u0430\u0436\u043c\u0438\u0442\u0435 \u043a\u043d\u043e\u043f\u043a\u0443(\u041d\u0430\u043f\u0440\u0430\u0432\u043e)"
    };

    /** 文本字体 */
    private TextFont font;

    /** 面板位置 X */
    private int x;
    /** 面板位置 Y */
    private int y;
    /** 面板宽度 */
    private int width;
    /** 面板高度 */
    private int height;

    /** 帮助文本行 */
    private String[] lines;

    /** 是否紧凑模式 */
    private boolean compact;

    /** 按键码数组 */
    private int[] keyCodes;
    /** 帮助图片 */
    private Image hintImage;
    /** 是否显示跳过按钮 */
    private boolean showSkip;

    /** 当前显示的帮助图片精灵 */
    private SpriteImage hintSprite;

    /** 当前绑定步骤索引 */
    private int step;
    /** 动画帧计数 */
    private int frame;
    /** 界面状态 */
    private int state;

    /** 单行高度 */
    private int lineHeight;

    /** 文本高度 */
    private int contentHeight;
    /** 顶部区域高度 */
    private int topBarHeight;
    /** 底部按钮区域高度 */
    private int panelHeight;

    /** 上次状态切换时间戳 */
    private long timestamp;

    /** 底部按钮横幅精灵 */
    private SpriteImage bottomSprite;
    /** 跳过按钮图片 */
    private Image skipImage;
    /** 跳过按钮宽度 */
    private int skipWidth;
    /** 跳过按钮高度 */
    private int skipHeight;
    /** 半透明遮罩像素缓冲 */
    private int[] pixelBuffer;

    /**
     * 构造按键检测面板
     *
     * @param presetKeys 预设按键码（null表示需要检测所有按键）
     * @param compactMode 是否紧凑模式
     * @param font        文本字体
     */
    public KeyTestPanel(int[] presetKeys, boolean compactMode, TextFont font) {
        // With no presets, a fresh array of seven zeros is used, and compact mode is forced off
        // because the early exit compares against presets. Given presets are stored by reference
        // and overwritten in place as keys are bound.
        if (presetKeys != null) {
            this.keyCodes = presetKeys;
        } else {
            compactMode = false;
            this.keyCodes = new int[TOTAL_KEYS];
        }
        this.font = font;
        this.compact = compactMode;
        this.state = STATE_INIT;
    }

    /**
     * 刷新状态（动画处理和滚动控制）
     */
    public final void update() {
        // 状态为0时不处理
        if (state == 0) {
            // State 0 covers completion, skipping and load or draw failures.
            return;
        }

        // 初始化模式的文本滚动动画
        if (state == STATE_INIT && contentHeight > 0 && contentHeight > this.panelHeight - 4) {
            // 滚动位置在顶部时：停留3秒后开始滚动
            if (step == 0) {
                // In the intro, step is the vertical scroll offset in pixels, and scrolling
                // happens only when the text is taller than its clip. At offset 0, the first call
                // stamps the time and the text rests for 3 s. step then becomes -1, which enters
                // the scrolling branch.
                if (timestamp <= 0L) {
                    timestamp = System.currentTimeMillis();
                    return;
                }

                if (timestamp > 0L && System.currentTimeMillis() - timestamp > 3000L) {
                    step--;
                    timestamp = 0L;
                    return;
                }
            } else {
                // 滚动中：每3帧上移一次，到底后停留3秒再从底部重新滚入
                frame++;
                // Moves the text up one pixel every third update.
                if (frame > 2) {
                    frame = 0;

                    // The text's bottom has reached the end of the visible area, so the time is
                    // stamped for a 3 s pause.
                    if (step + contentHeight == panelHeight - 2 - lineHeight
                            && timestamp <= 0L) {
                        timestamp = System.currentTimeMillis();
                        return;
                    }

                    if (timestamp > 0L && System.currentTimeMillis() - timestamp > 3000L) {
                        // After the pause, the text restarts below the area. For panelHeight 100
                        // and lineHeight 12, step becomes 84 and scrolls up again, pausing once
                        // more when it passes 0.
                        step = panelHeight - 2 - lineHeight - 1;
                        step--;
                        timestamp = 0L;
                        return;
                    }

                    if (timestamp <= 0L) {
                        step--;
                    }
                }
            }
            // 加载当前步骤的按键提示图
        } else if (state > STATE_INIT && frame == 0) {
            // Loads "/key/1.png" to "/key/7.png" for steps 0 to 6. Paint sets frame to 1, so this
            // runs once per step until onKeyPressed resets frame to 0.
            String imageName = new StringBuffer(String.valueOf(step + 1)).append(".png").toString();

            try {
                // Steps 0 to 6 load "/key/1.png" to "/key/7.png". A failed load ends the flow, and
                // the partly filled array is then returned by getKeyCodes.
                hintSprite = new SpriteImage(Image.createImage(new StringBuffer("/key/").append(imageName).toString()));
            } catch (Throwable t) {
                state = 0;
                return;
            }

            // paint holds back the key image and the prompt text until 500 ms after this stamp.
            timestamp = System.currentTimeMillis();
        }
    }

    /**
     * 获取已绑定的按键码数组
     *
     * @return 按键码数组（未完成时返回null）
     */
    public final int[] getKeyCodes() {
        // The code only ever sets state to 0 or above, so this returns the array once the flow has
        // ended and until reset clears it.
        if (keyCodes != null && state <= 0) {
            return keyCodes;
        }
        return null;
    }

    /**
     * 检测绑定流程是否已结束
     *
     * @return true表示已结束
     */
    public final boolean isFinished() {
        if (state == 0) {
            return true;
        }
        return false;
    }

    /**
     * 重置并释放资源
     */
    public final void reset() {
        // Does nothing while the flow is still running.
        if (state > 0) {
            return;
        }

        // 释放文本字体引用
        font = null;
        lines = null;
        compact = false;
        keyCodes = null;
        hintImage = null;
        step = 0;
        state = 0;
        lineHeight = 0;
        contentHeight = 0;
        frame = 0;
        topBarHeight = 0;
        panelHeight = 0;
        hintSprite = null;
        bottomSprite = null;
    }

    /**
     * 设置面板尺寸，计算行高和中间区域尺寸
     *
     * @param width  面板宽度
     * @param height 面板高度
     */
    public final void setSize(int width, int height) {
        // Only compact mode lays out bars. For height 200 and lineHeight 14, the top and bottom
        // bars are 18 pixels each and the middle area is 164.
        this.width = width;
        this.height = height;
        this.lineHeight = font.getLineHeight();
        if (compact) {
            topBarHeight = lineHeight + 4;
            panelHeight = this.height - (topBarHeight << 1);
        }
    }

    /**
     * 获取内部可用宽度（减去边距）
     *
     * @return 内部宽度
     */
    public final int getInnerWidth() {
        // Matches the 2-pixel side margins of the text clip in paint.
        return width - 4;
    }

    /**
     * 将面板位置重置为原点（参数未使用）
     *
     * @param originX 偏移 X
     * @param originY 偏移 Y
     */
    public final void setOrigin(int originX, int originY) {
        x = 0;
        y = 0;
    }

    /**
     * 设置帮助文本和图片，准备按键绑定引导
     *
     * @param textLines   帮助文本行
     * @param bgImage     背景图片
     * @param skipVisible 是否显示跳过按钮
     */
    public final void setContent(String[] textLines, Image bgImage, boolean skipVisible) {
        if (textLines == null || bgImage == null) {
            return;
        }

        this.showSkip = skipVisible;
        this.hintImage = bgImage;

        // 扩展文本数组添加提示信息和客服电话
        this.lines = textLines;

        String[] extendedLines;
        // The new array has three extra slots after the given lines, for three fixed lines.
        System.arraycopy(this.lines, 0, extendedLines = new String[this.lines.length + 3],
                0, this.lines.length);

        extendedLines[extendedLines.length - 3] = "\u0411\u043b\u0430\u0433\u043e\u0434\u0430\u0440\u0438\u043c \u0437\u0430 \u0438\u0441\u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u043d\u0438\u0435!";
        extendedLines[extendedLines.length - 2] = "\u0421\u043b\u0443\u0436\u0431\u0430 \u043f\u043e\u0434\u0434\u0435\u0440\u0436\u043a\u0438:";
        extendedLines[extendedLines.length - 1] = "010-00000000";

        this.lines = null;
        this.lines = extendedLines;

        // Each line takes lineHeight + 2 pixels, plus one slot for the gap paint inserts before
        // the appended lines. For example, 5 given lines become 8, and with lineHeight 12 this
        // gives 14 × 9 - 6 = 120.
        contentHeight = (lineHeight + 2) * (this.lines.length + 1) - 6;

        // The top banner is kept in hintSprite until onKeyPressed clears it for the key images. A
        // failure here leaves the banners null.
        try {
            // 创建顶部横幅
            this.hintSprite = DrawUtil.createGradientBitmap(8, topBarHeight, 17014, 4426694, true);

            // 创建底部横幅
            bottomSprite = DrawUtil.createGradientBitmap(8, topBarHeight, 17014, 4426694, true);
        } catch (Exception e) {
            return;
        }
    }

    /**
     * 设置帮助图片，跳过说明文本直接进入按键绑定
     *
     * @param image       帮助图片
     * @param skipVisible 是否显示跳过按钮
     */
    public final void setImage(Image image, boolean skipVisible) {
        if (image == null) {
            return;
        }

        this.showSkip = skipVisible;
        this.hintImage = image;

        // 直接进入按键绑定状态
        state = STATE_BINDING;
    }

    /**
     * 绘制按键检测面板
     *
     * @param g 图形上下文
     */
    public final void paint(Graphics g) {
        if (state == 0) {
            return;
        }

        g.setClip(x, y, width, height);
        g.setColor(2301980);
        // Clears the whole panel before either layout is drawn.
        g.fillRect(x, y, width, height);

        // 初始化模式的绘制
        if (state == STATE_INIT) {
            // 绘制顶部标题栏
            g.setClip(x, y, width, height);
            g.setClip(x, y, width, topBarHeight);

            DrawUtil.fillTiled(g, x, y, width, topBarHeight, hintSprite);

            g.setColor(0xFFFFFF);
            font.drawString(g, "\u041f\u0440\u043e\u0432\u0435\u0440\u044c\u0442\u0435 \u043a\u043b\u0430\u0432\u0438\u0448\u0438",
                    x + (width - font.stringWidth("\u041f\u0440\u043e\u0432\u0435\u0440\u044c\u0442\u0435 \u043a\u043b\u0430\u0432\u0438\u0448\u0438") >> 1),
                    y + (topBarHeight - font.getLineHeight() >> 1));

            // 绘制帮助文本滚动区
            if (lines != null) {
                g.setClip(x, y + topBarHeight, width, panelHeight);

                g.setColor(6579300);
                g.fillRect(x, y + topBarHeight, width, panelHeight);

                g.setClip(x + 2, y + topBarHeight, width - 4, panelHeight - 4);
                g.setColor(0xFFFFFF);

                // step is the scroll offset from update, so the lines move up as it decreases.
                int lineY = y + topBarHeight + 2 + step;

                for (int i = 0; i < lines.length; i++) {
                    font.drawString(g, lines[i], x + 2, lineY);
                    lineY += lineHeight + 2;

                    // After the last given line, an extra blank line separates the three appended
                    // lines.
                    if (i == lines.length - 4) {
                        lineY += lineHeight + 2;
                    }
                }
            }

            // 绘制底部带渐变的按键测试按钮
            g.setClip(x, y + height - topBarHeight, width, topBarHeight);
            DrawUtil.fillTiled(g, x, y + height - topBarHeight, width, topBarHeight, bottomSprite);

            g.setColor(0xFEF563);
            font.drawString(g, "\u041a\u043d\u043e\u043f\u043a\u0430 \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0438(\u041b\u044e\u0431\u0430\u044f \u043a\u043b\u0430\u0432\u0438\u0448\u0430)",
                    x + (width - font.stringWidth("\u041a\u043d\u043e\u043f\u043a\u0430 \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0438(\u041b\u044e\u0431\u0430\u044f \u043a\u043b\u0430\u0432\u0438\u0448\u0430)") >> 1),
                    y + height - topBarHeight
                            + (topBarHeight - font.getLineHeight() >> 1));

            paintSkipButton(g);
            return;
        }

        if (state < STATE_BINDING) {
            return;
        }

        if (contentHeight == 0) {
            // In binding states, contentHeight is the image area: the height minus margins and two
            // text lines. For height 200 and lineHeight 14, that is 164.
            contentHeight = height - 4 - (lineHeight << 1) - 4;
        }

        int imageHeight = contentHeight;
        imageBlock:
        {
            if (hintImage != null) {
                // In binding states, topBarHeight holds the image's left X and panelHeight its top
                // Y. onKeyPressed zeroes them on leaving the intro, so they are recomputed once
                // here. The image is centred across the width, and vertically only when the area
                // is taller than the image.
                if (topBarHeight == 0) {
                    topBarHeight = x + (width - hintImage.getWidth() >> 1);
                }

                if (panelHeight == 0) {
                    panelHeight = y + 2;

                    if (imageHeight > hintImage.getHeight()) {
                        panelHeight = y + 2 + (imageHeight - hintImage.getHeight() >> 1);
                    }
                }

                g.setClip(x, y + 2, width, imageHeight);

                if (hintImage != null) {
                    g.drawImage(hintImage, topBarHeight, panelHeight, 20);
                }

                if (pixelBuffer == null) {
                    // Created once at the first image's size. Integer.MIN_VALUE is ARGB
                    // 0x80000000, and drawn with alpha it puts a half-transparent black layer over
                    // the image.
                    pixelBuffer = new int[hintImage.getWidth() * hintImage.getHeight()];

                    for (int i = 0; i < pixelBuffer.length; i++) {
                        pixelBuffer[i] = Integer.MIN_VALUE;
                    }
                }

                try {
                    g.drawRGB(pixelBuffer, 0, hintImage.getWidth(),
                            topBarHeight, panelHeight,
                            hintImage.getWidth(), hintImage.getHeight(), true);
                } catch (Throwable t) {
                    // A drawRGB failure ends the flow, and the prompt text is still drawn for this
                    // frame.
                    state = 0;
                    break imageBlock;
                }

                if (frame == 0) {
                    // Setting frame to 1 tells update the step image is loaded, so it is not
                    // reloaded each frame.
                    frame = 1;
                }

                // frame counts paints after the 500 ms delay. The key image is drawn on frames 1
                // to 10, hidden on 11 to 19, and then stays shown because frame holds at 20.
                if (timestamp <= 0L
                        || System.currentTimeMillis() - timestamp >= 500L) {
                    int hintOffsetX = 0;
                    int hintOffsetY = 0;

                    // Pixel offsets of the key image from the help image's top-left for each of
                    // the seven steps. Other steps draw it at the corner.
                    switch (step) {
                        case 0:
                            hintOffsetX = 9;
                            hintOffsetY = 24;
                            break;
                        case 1:
                            hintOffsetX = 48;
                            hintOffsetY = 50;
                            break;
                        case 2:
                            hintOffsetX = 55;
                            hintOffsetY = 32;
                            break;
                        case 3:
                            hintOffsetX = 83;
                            hintOffsetY = 23;
                            break;
                        case 4:
                            hintOffsetX = 48;
                            hintOffsetY = 23;
                            break;
                        case 5:
                            hintOffsetX = 45;
                            hintOffsetY = 25;
                            break;
                        case 6:
                            hintOffsetX = 73;
                            hintOffsetY = 25;
                            break;
                        default:
                            break;
                    }

                    if (hintSprite != null) {
                        if (frame <= 10 || frame == 20) {
                            hintSprite.draw(g, topBarHeight + hintOffsetX, panelHeight + hintOffsetY);
                        }
                    }

                    if (frame < 20) {
                        frame++;
                    } else {
                        frame = 20;
                    }
                }
            }
        }

        int textY = y + 2 + contentHeight;
        int textHeight = height - 4 - contentHeight;

        // 绘制当前按键的提示文字
        if (keyHints != null && step < TOTAL_KEYS && step >= 0
                && (timestamp <= 0L
                || System.currentTimeMillis() - timestamp >= 500L)) {
            // Clearing the stamp lets the next paints pass the 500 ms check at once, until update
            // stamps the next step.
            timestamp = 0L;

            int lineY = textY;

            g.setClip(x, textY, width, textHeight);

            g.setColor(0xFFFFFF);

            // The two error states add one message line above the key prompt, pushing the prompt
            // down a line.
            if (state == STATE_CONFLICT) {
                font.drawString(g, "\u041e\u0448\u0438\u0431\u043a\u0430 \u0441\u043c\u0435\u043d\u0430 \u043a\u043d\u043e\u043f\u043e\u043a",
                        width
                                - font.stringWidth("\u041e\u0448\u0438\u0431\u043a\u0430 \u0441\u043c\u0435\u043d\u0430 \u043a\u043d\u043e\u043f\u043e\u043a")
                                >> 1, lineY);
                lineY += lineHeight + 2;
            } else if (state == STATE_RESTART) {
                font.drawString(g, "\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0435\u0440\u0435\u0437\u0430\u043f\u0443\u0441\u0442\u0438\u0442\u0435",
                        width
                                - font.stringWidth("\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0435\u0440\u0435\u0437\u0430\u043f\u0443\u0441\u0442\u0438\u0442\u0435")
                                >> 1, lineY);
                lineY += lineHeight + 2;
            }

            // The step bounds checked above keep this index within the seven prompts.
            font.drawString(g, keyHints[step],
                    x + (width - font.stringWidth(keyHints[step]) >> 1), lineY);
        }

        paintSkipButton(g);
    }

    /**
     * 绘制跳过按钮
     *
     * @param g 图形上下文
     */
    private void paintSkipButton(Graphics g) {
        if (!showSkip) {
            return;
        }

        // 按需加载跳过按钮图片
        if (skipImage == null) {
            try {
                // The image is loaded on the first paint that shows the button. A failed load
                // retries on each later paint.
                skipImage = Image.createImage("/key/skip.png");
                skipWidth = skipImage.getWidth();
                skipHeight = skipImage.getHeight();
            } catch (Throwable t) {
                skipImage = null;
                return;
            }
        }

        if (skipImage == null) {
            return;
        }

        int skipX = x + width - skipWidth;
        // Sits at the panel's right edge, just above a band that is topBarHeight tall at the
        // bottom.
        int skipY = y + height - topBarHeight - skipHeight;

        g.setClip(skipX, skipY, skipWidth, skipHeight);
        g.drawImage(skipImage, skipX, skipY, 20);
    }

    /**
     * 无操作
     *
     * @param keyState 按键状态
     */
    public final void onKeyHeld(KeyState keyState) {
    }

    /**
     * 无操作
     *
     * @param keyState 按键状态
     */
    public final void onKeyReleased(KeyState keyState) {
    }

    /**
     * 处理按键事件
     *
     * @param keyState 按键状态
     */
    public final void onKeyPressed(KeyState keyState) {
        if (state == 0) {
            return;
        }

        // 初始状态下按任意键进入绑定流程
        if (state == STATE_INIT) {
            // The key that leaves the intro is not recorded. step switches from scroll offset to
            // key index, and the layout fields are zeroed for the image layout. Clearing
            // hintSprite and frame makes update load the first key image.
            state = STATE_BINDING;
            step = 0;
            contentHeight = 0;
            topBarHeight = 0;
            frame = 0;
            panelHeight = 0;
            hintSprite = null;
            return;
        }

        if (keyCodes == null || state < STATE_BINDING) {
            return;
        }

        int keyCode = keyState.getValue();
        boolean isConflict = false;

        // 数字键或特殊键直接忽略
        if ((keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) || keyCode == Canvas.KEY_POUND || keyCode == Canvas.KEY_STAR) {
            isConflict = true;
        } else {
            // 检测按键冲突（已绑定过的按键）
            for (int i = 0; i < keyCodes.length; i++) {
                // Only codes bound at earlier steps count. A first duplicate shows an error and
                // keeps the step. A duplicate while already in the error state restarts from step
                // 0 with compact off, and resetting frame reloads that step's image.
                if (i < step && keyCodes[i] == keyCode) {
                    if (state == STATE_BINDING || state == STATE_FIRST_MATCH || state == STATE_SECOND_MATCH) {
                        state = STATE_CONFLICT;
                        frame = 0;
                        isConflict = true;
                        break;
                    }
                    if (state == STATE_CONFLICT) {
                        frame = 0;
                        step = 0;
                        state = STATE_RESTART;
                        compact = false;
                        isConflict = true;
                        break;
                    }
                }
            }
        }

        if (isConflict) {
            return;
        }

        // 紧凑模式：前三个按键与预设一致时直接结束
        if (compact) {
            // Compact early exit: the first three presets pressed in order end the flow with the
            // presets kept unchanged. Any mismatch stores the key and drops back to binding, which
            // rules out the early exit for the rest of the run.
            if (step == 0 && keyCode == keyCodes[0]) {
                state = STATE_FIRST_MATCH;
            } else if (step == 1 && keyCode == keyCodes[1] && state == STATE_FIRST_MATCH) {
                state = STATE_SECOND_MATCH;
            } else {
                if (step == 2 && keyCode == keyCodes[2] && state == STATE_SECOND_MATCH) {
                    state = 0;
                    return;
                }

                keyCodes[step] = keyCode;
                state = STATE_BINDING;
            }
        } else {
            keyCodes[step] = keyCode;
            state = STATE_BINDING;
        }

        step++;
        // Resetting frame makes update load the next step's image. After the seventh key, state 0
        // ends the flow.
        frame = 0;

        if (step == TOTAL_KEYS) {
            state = 0;
        }
    }

    /**
     * 处理触屏按下事件（检测跳过按钮点击）
     *
     * @param px 触摸 X
     * @param py 触摸 Y
     */
    public final void pointerPressed(int px, int py) {
        if (!showSkip) {
            return;
        }

        // Uses the same rectangle that paintSkipButton draws.
        if (!DrawUtil.inRect(px, py,
                x + width - skipWidth,
                y + height - topBarHeight - skipHeight,
                skipWidth, skipHeight)) {
            return;
        }

        // Skipping ends the flow, and getKeyCodes then returns whatever codes were stored so far.
        state = 0;
    }

    /**
     * 处理触屏释放事件
     *
     * @param px 触摸 X
     * @param py 触摸 Y
     */
    public final void pointerReleased(int px, int py) {
    }

    /**
     * 处理触屏拖动事件
     *
     * @param px 触摸 X
     * @param py 触摸 Y
     */
    public final void pointerDragged(int px, int py) {
    }
}
