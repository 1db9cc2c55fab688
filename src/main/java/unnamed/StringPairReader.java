package unnamed;

/**
 * 基于数组的键值对读取器抽象类
 * <p>
 * 将二维字符串数组中的键值对逐条传递给子类处理
 * 子类需实现onPair方法来处理每对键值
 * </p>
 *
 */
public abstract class StringPairReader {
    /** 键值对数组，每项为{key, value}格式 */
    private String[][] pairs;

    /**
     * 处理一对键值数据
     *
     * @param key   键
     * @param value 值
     */
    protected abstract void onPair(String key, String value);

    /**
     * 设置键值对数组并逐条处理
     * <p>
     * 遍历数组，跳过null的项，有效项调用onPair处理
     * </p>
     *
     * @param data 键值对二维数组（每项为{key, value}）
     */
    public final void setPairs(String[][] data) {
        if (data == null) {
            return;
        }

        this.pairs = data;

        for (int i = 0; i < pairs.length; i++) {
            // Rows with a null key or value are skipped. onPair gets the rest in array order.
            if (pairs[i] == null || pairs[i][0] == null || pairs[i][1] == null) {
                continue;
            }

            this.onPair(pairs[i][0], pairs[i][1]);
        }
    }
}
