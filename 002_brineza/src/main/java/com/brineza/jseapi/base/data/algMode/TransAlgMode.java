/*
 * Mode type whose one shared instance is MEM_TRANS_CBC_PADDING; the protected constructor lets
 * subclasses add more.
 */
package com.brineza.jseapi.base.data.algMode;

/**
 * 对应接口文档上的算法模式
 *
 */
public class TransAlgMode extends AlgMode {
    /**
     * 大文件加密中&<<小数据-大数据>>&中前面的<算法模式>
     */
    public final static TransAlgMode MEM_TRANS_CBC_PADDING = new TransAlgMode(AlgModeName.MEM_TRANS_CBC_PADDING);

    private SymAlgMode symMode = null;
    private SymAlgMode newSymMode = null;

    /**
     * 算法模式
     * @param algName
     *          算法名称
     */
    protected TransAlgMode(String algName) {
        super(algName);
    }
}
