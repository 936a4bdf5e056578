/*
 * Builds a holder for the raw bytes of one HSM reply, optionally paired with the bytes that were
 * sent, and also serves as a static lookup from numeric HSM error codes to readable messages. A
 * static initializer fills one shared map once, when the class is initialized, and from then on
 * the map is only read by the static getErrorInfo(int). Instances carry the data and sendData byte
 * arrays, the isError flag and the errorInfo text. No instance method touches the error table, so
 * the formatted message is reached only through the static lookup.
 */
package com.brineza.pboc.hsm.command;

import java.util.HashMap;
import java.util.Map;

/**
 * Pairs a reply buffer with its request buffer; the error table lives here too and is shared by
 * every instance.
 */
public class HSMResponseData
{
    /**
     * Reply bytes exactly as handed to a constructor; the reference is stored, so later changes
     * the caller makes to that array show through getData().
     */
    private byte[] data;
    /**
     * Request bytes. The one-argument constructor leaves this null, so callers must allow for null
     * unless they used the two-argument constructor or setSendData.
     */
    private byte[] sendData;
    /**
     * Starts as true for every new instance, and isError() reports it exactly as it stands.
     */
    private boolean isError = true;
    /**
     * Holds its initial null until assigned; the instance getErrorInfo() returns this field, not a
     * table lookup.
     */
    private String errorInfo;
    /**
     * Integer keys come from autoboxing the int literals in the static block, so a lookup with a
     * plain int boxes the same way and matches by value.
     */
    private static final Map<Integer,String> errorCodes = new HashMap<Integer,String>();
    /**
     * Set to 0x1000; every entry whose text is a symbolic HSM_ERR_ name has a key above this
     * value.
     */
    private static final int HSM_ERR_BASE=0x1000;
    static{
        // Codes below 0x100 map directly to short messages. They are inserted out of numeric
        // order, which does not matter for a HashMap.
        errorCodes.put(0x0A, "非法命令");
        errorCodes.put(0x61, "消息太短");
        errorCodes.put(0x62, "消息太长");
        errorCodes.put(0xB2, "消息发送错误");
        errorCodes.put(0xB3, "消息接送错误");
        errorCodes.put(0xB4, "接受消息长度错误");
        errorCodes.put(0x0C, "用户存储区中无密钥");
        errorCodes.put(0x0D, "LMK错误；报告给管理员");
        errorCodes.put(0x0F, "输入数据出错");
        errorCodes.put(0x10, "打印未准备好" );
        errorCodes.put(0x11, "存储密钥对失败");
        errorCodes.put(0x15, "无效的用户存储区索引");
        errorCodes.put(0x44, "输入数据太长");
        // Values from here through 0xF1 are still single-byte codes, just listed after the first
        // group. A lookup depends only on the key, not on where the entry sits in this block.
        errorCodes.put(0x01, "无本地主密钥");
        errorCodes.put(0x02, "无区域主密钥" );
        errorCodes.put(0x09, "打印机没准备好" );
        errorCodes.put(0x0B, "无效的密钥长度" );
        errorCodes.put(0x12, "操作未授权");
        errorCodes.put(0x14, "PINBLOCK格式无效");
        errorCodes.put(0x2D, "校验失败" );
        errorCodes.put(0x2F, "算法标志错" );
        errorCodes.put(0x30, "打印机未准备好" );
        errorCodes.put(0x53, "密钥校验错" );
        errorCodes.put(0x5F, "密钥长度错" );
        errorCodes.put(0x67, "无效的密钥值" );
        errorCodes.put(0x68, "输入数据长度错" );
        errorCodes.put(0x82, "密钥类型错");
        errorCodes.put(0xFF, "API接口异常" );
        errorCodes.put(0xB6, "将REF格式公钥转为DER格式失败" );
        errorCodes.put(0xBE, "将REF格式私钥转为DER格式失败" );
        errorCodes.put(0xCB, "RSA密钥不存在" );
        errorCodes.put(0xC0, "Mode错误" );
        errorCodes.put(0xF1, "公/私钥格式错误");
        // Codes from 0x1001 upward map to symbolic names padded with trailing spaces or tabs. That
        // padding is part of the stored string and is copied into the text that getErrorInfo(int)
        // returns.
        errorCodes.put(0x1001,"HSM_ERR_RSA_GEN                 ");
        errorCodes.put(0x1002,"HSM_ERR_PCICARD                 ");//PCI硬密卡返回错误
        errorCodes.put(0x1030,"HSM_ERR_INDEX_ACCESS            ");//HSM_INDEX键索引错误
        errorCodes.put(0x1031,"HSM_ERR_ACCESS                  ");//HSM_DIGEST密钥访问控制错误
        errorCodes.put(0x1040,"HSM_ERR_RES_INDEX_ACCESS        ");//HSM_RES_INDEX 索引错误
        errorCodes.put(0x1041,"HSM_ERR_RES_ACCESS              ");//HSM_RES_DIGEST密钥访问控制错误，
        errorCodes.put(0x1101,"HSM_ERR_GENRAND_LENLIMIT        ");//生成随机数指定长度超过限制
        errorCodes.put(0x1401,"HSM_ERR_GENWK_ALGOMOD           ");//生成工作密钥，算法标识错误
        errorCodes.put(0x1402,"HSM_ERR_GENWK_PADMOD            ");//生成工作密钥，补位模式错误
        errorCodes.put(0x1403,"HSM_ERR_GENWK_PUBENC            ");//生成工作密钥，公钥产生错误
        errorCodes.put(0x1404,"HSM_ERR_GENWK_SYMENC            ");//生成工作密钥，使用公钥加密工作密钥失败
        errorCodes.put(0x1411,"HSM_ERR_GENSYMK_ALGOMOD         ");//生成会话密钥，算法标识错误；
        errorCodes.put(0x1412,"HSM_ERR_GENSYMK_SYMENC          ");//生成会话密钥，会话密钥加密失败
        errorCodes.put(0x1421,"HSM_ERR_SYMENC_LENLIMIT         ");//工作密钥加密，加密数据长度超过限制；
        errorCodes.put(0x1422,"HSM_ERR_SYMENC_ALGOMOD          ");//工作密钥加密，算法标识错误；
        errorCodes.put(0x1423,"HSM_ERR_SYMENC_DECWK            ");//工作密钥加密，解密工作密钥错误；
        errorCodes.put(0x1424,"HSM_ERR_SYMENC_WKENC            ");//工作密钥加密，工作密钥加密数据错误
        errorCodes.put(0x1431,"HSM_ERR_SYMDEC_ALGOMOD          ");//工作密钥解密，算法标识错误；
        errorCodes.put(0x1432,"HSM_ERR_SYMDEC_DECWK            ");//工作密钥解密，解密工作密钥密文数据错误；
        errorCodes.put(0x1433,"HSM_ERR_SYMDEC_WKDEC            ");//工作密钥解密，工作密钥解密数据错误
        errorCodes.put(0x1441,"HSM_ERR_UPKENC_ALGOMOD          ");//用户公钥加密，算法标识错误；
        errorCodes.put(0x1442,"HSM_ERR_UPKENC_RSA_BITS         ");//用户公钥加密，公钥不合法;
        errorCodes.put(0x1443,"HSM_ERR_UPKENC_PUBENC           ");//用户公钥加密，公钥加密错误;
        errorCodes.put(0x14A1,"HSM_ERR_UPRIDEC_MODESIZE        ");//用户私钥解密，报文模小于模数
        errorCodes.put(0x14A2,"HSM_ERR_UPRIDEC_DATASIZE        ");//用户私钥解密，数据长度错误
        errorCodes.put(0x14A3,"HSM_ERR_UPRIDEC_DEC             ");//用户私钥解密，私钥解密失败
        errorCodes.put(0x14A4,"HSM_ERR_UPRIDEC_PADMODE         ");//用户私钥解密，补位模式错误
        errorCodes.put(0x14B1,"HSM_ERR_RPRIDEC_MODESIZE        ");//银行私钥解密，报文模小于模数
        errorCodes.put(0x14B2,"HSM_ERR_RPRIDEC_DATASIZE        ");//银行私钥解密，数据长度错误
        errorCodes.put(0x14B3,"HSM_ERR_RPRIDEC_DEC             ");//银行私钥解密，私钥解密失败
        errorCodes.put(0x14B4,"HSM_ERR_RPRIDEC_PADMODE         ");//银行私钥解密，补位模式错误
        errorCodes.put(0x1531,"HSM_ERR_CONVERTKEY_PADMODE      ");//密钥转换，补位模式错误
        errorCodes.put(0x1532,"HSM_ERR_CONVERTKEY_DEC          ");//密钥转换，解密临时密钥错误
        errorCodes.put(0x1533,"HSM_ERR_CONVERTKEY_WKENC        ");//密钥转换，密钥转换错误；
        errorCodes.put(0x1541,"HSM_ERR_GEN_RSA                 ");//生成RSA密钥失败
        errorCodes.put(0x1701,"HSM_ERR_INDEX_OVERFLOW          ");//该索引值超出范围
        errorCodes.put(0x1711,"HSM_ERR_INDEX_NONEINIT          ");//密钥管理引擎未初始化
        errorCodes.put(0x1712,"HSM_ERR_EXPORT_PK               ");//导出公钥失败
        errorCodes.put(0x1721,"HSM_ERR_PUBKOPT_EXPORTPK        ");//公钥保护操作，导出公钥错误
        errorCodes.put(0x1722,"HSM_ERR_PUBKOPT_DATALEN         ");//公钥保护操作，长度错误
        errorCodes.put(0x1723,"HSM_ERR_PUBKOPT_PKLEN           ");//公钥保护操作，公钥模数错误
        errorCodes.put(0x1724,"HSM_ERR_PUBKOPT_PKENC           ");//公钥保护操作，公钥加密错误
        errorCodes.put(0x1731,"HSM_ERR_PRIKOPT_EXPORTPK        ");//私钥保护操作，导出公钥错误
        errorCodes.put(0x1732,"HSM_ERR_PRIKOPT_DATALEN         ");
        errorCodes.put(0x1733,"HSM_ERR_PRIKOPT_PKLEN           ");
        errorCodes.put(0x1734,"HSM_ERR_PRIKOPT_PKENC           ");
        errorCodes.put(0x1A01,"HSM_ERR_GEN_RSAKEY              ");//生成RSA密钥错误
        errorCodes.put(0x1A02,"HSM_ERR_GEN_PUBDER              ");//生成公钥DER错误
        errorCodes.put(0x1A03,"HSM_ERR_GEN_PRIDER              ");//生成私钥DER错误
        errorCodes.put(0x1A04,"HSM_ERR_MK_ENC                  ");//主密钥加密错误
        errorCodes.put(0x1A05,"HSM_ERR_GEN_WKENC               ");//生成工作密钥错误
        errorCodes.put(0x1A11,"HSM_ERR_ISSRSA_MKDEC            ");//签发RSA密钥， 主密钥解密失败；
        errorCodes.put(0x1A12,"HSM_ERR_ISSRSA_WKENC            ");//签发RSA密钥， 加密工作密钥失败；
        errorCodes.put(0x1A13,"HSM_ERR_ISSRSA_PUBENC           ");//签发RSA密钥， 加密公钥失败；；
        errorCodes.put(0x1A14,"HSM_ERR_ISSRSA_PUBDER           ");//签发RSA密钥， 转换公钥为DER错误；
        errorCodes.put(0x1A31,"HSM_ERR_GETPK_INDEX             ");//导出RSA公钥 索引错误；；
        errorCodes.put(0x1A32,"HSM_ERR_EXPRSA_PUBDER           ");//导出RSA公钥 转换DER错误；；
        errorCodes.put(0x1A41,"HSM_ERR_RTPUBKENC_GETPK         ");//真加密，获取公钥错误；；
        errorCodes.put(0x1A42,"HSM_ERR_RTPUBKENC_DATALEN       ");//真加密，数据长度错误;
        errorCodes.put(0x1A43,"HSM_ERR_RTPUBKENC_PUBENC        ");//真加密， 加密错误；；
        errorCodes.put(0x1A51,"HSM_ERR_RTPUBKDEC_GETPK         ");//真解密，获取公钥错误；;
        errorCodes.put(0x1A52,"HSM_ERR_RTPUBKDEC_DATALEN       ");//真解密， 数据经长度错误；;
        errorCodes.put(0x1A53,"HSM_ERR_RTPUBKDEC_PUBDEC        ");//真解密，公钥解密失败；;
        errorCodes.put(0x1A61,"HSM_ERR_RTPRIKENC_GETPK         ");//真加密， 获取私钥错误；;
        errorCodes.put(0x1A62,"HSM_ERR_RTPRIKENC_DATALEN       ");//真加密， 数据经长度错误；;
        errorCodes.put(0x1A63,"HSM_ERR_RTPRIKENC_PRIENC        ");//真加密， 真实私钥加密错误;;
        errorCodes.put(0x1A71,"HSM_ERR_RTPRIKDEC_GETPK         ");//真解密，获取私钥错误；;
        errorCodes.put(0x1A72,"HSM_ERR_RTPRIKDEC_DATALEN       ");//真解密， 数据长度错误；;
        errorCodes.put(0x1A73,"HSM_ERR_RTPRIKDEC_PRIDEC        ");//真解密，私钥解密失败；;
        errorCodes.put(0x1A91,"HSM_ERR_SHASH_DEVICEID          ");//SHASH登录失败
        errorCodes.put(0x1AA1,"HSM_ERR_MHASHU_DEVICEID         ");//MHASH_UPDATE登录失败
        errorCodes.put(0x1AB1,"HSM_ERR_MHASHF_DEVICEID         ");//MHASH_FINAL登录失败
        errorCodes.put(0x1AC1,"HSM_ERR_MKENC_DATALEN           ");//主密钥加密，数据长度错误；；
        errorCodes.put(0x1AC2,"HSM_ERR_MKENC_MKENC             ");//主密钥加密，加密失败；;
        errorCodes.put(0x1AD1,"HSM_ERR_GENRSAKEY_GEN           ");//生成RSA密钥对，生成RSA密钥错误；;
        errorCodes.put(0x1AE1,"HSM_ERR_GENRSAKEY_PUBDER        ");//生成RSA密钥对，生成公钥DER错误；;
        errorCodes.put(0x1AE2,"HSM_ERR_GENRSAKEY_PRIDER        ");//生成RSA密钥对，生成私钥DER错误；;
        errorCodes.put(0x1AE3,"HSM_ERR_MKENC_MKDEC             ");//生成RSA密钥对， 主密钥加密失败；;
        errorCodes.put(0x1AF1,"HSM_ERR_PUBENC_PUBDER           ");//公钥加密，生成公钥DER错误；;
        errorCodes.put(0x1AF2,"HSM_ERR_PUBENC_MODESIZE         ");//公钥加密，模数大于数据长度
        errorCodes.put(0x1AF3,"HSM_ERR_PUBENC_DATASIZE         ");//公钥加密，数据长度大于模数
        errorCodes.put(0x1AF4,"HSM_ERR_PUBENC_PUBENC           ");//公钥加密，加密失败
        errorCodes.put(0x1AF5,"HSM_ERR_PUBENC_PADMODE          ");//公钥加密，补位模式错误；
        errorCodes.put(0x1B01,"HSM_ERR_PUBDEC_PUBDER           ");//公钥解密，生成公钥DER错误；
        errorCodes.put(0x1B02,"HSM_ERR_PUBDEC_MODESIZE         ");//公钥解密，模数大于数据长度；
        errorCodes.put(0x1B03,"HSM_ERR_PUBDEC_DATASIZE         ");//公钥解密，数据长度大于模数；
        errorCodes.put(0x1B04,"HSM_ERR_PUBDEC_PUBDEC           ");//公钥解密，解密失败；
        errorCodes.put(0x1B05,"HSM_ERR_PUBDEC_PADMODE          ");//公钥解密，补位模式错误；
        errorCodes.put(0x1B11,"HSM_ERR_IMPORT_KEY_LEN          ");//长度错误
        errorCodes.put(0x1B12,"HSM_ERR_IMPORT_KEY_INDEX        ");//索引错误
        // Ends in tab characters rather than spaces, so this message lines up differently from its
        // neighbours when printed.
        errorCodes.put(0x1B13,"HSM_ERR_IMPORT_KEY_EXIST\t\t");//导入数据索引已存在
        errorCodes.put(0x1B14,"HSM_ERR_IMPORT_KEY_PRE          ");//导入数据前处理错误
        errorCodes.put(0x1B15,"HSM_ERR_IMPORT_SAVE_ERR         ");//导入数据保存失败
        errorCodes.put(0x1B16,"HSM_ERR_PRIENC_PADMODE          ");//私钥加密，补位模式错误；
        errorCodes.put(0x1B21,"HSM_ERR_INDEX_ENC_LENLIMIT      ");//对称加密，加密数据长度超过限制；
        errorCodes.put(0x1B22,"HSM_ERR_INDEX_ENC_ALGOMOD       ");//对称加密，算法标识错误
        errorCodes.put(0x1B23,"HSM_ERR_INDEX_ENC_DECWK         ");//对称加密， 解密工作密钥密文数据错误；
        errorCodes.put(0x1B24,"HSM_ERR_INDEX_ENC_WKENC         ");//对称加密，加密工作密钥失败；；
        errorCodes.put(0x1B25,"HSM_ERR_INDEX_DEC_KEY_NOTEXIST  ");//对称解密，密钥不存在；
        errorCodes.put(0x1B31,"HSM_ERR_INDEX_DEC_LENLIMIT      ");//对称解密，加密数据长度超过限制；
        errorCodes.put(0x1B32,"HSM_ERR_INDEX_DEC_ALGOMOD       ");//对称解密， 工作密钥算法错误；
        errorCodes.put(0x1B33,"HSM_ERR_INDEX_DEC_DECWK         ");//对称解密， 解密工作密钥密文数据错误；
        errorCodes.put(0x1B34,"HSM_ERR_INDEX_DEC_WKENC         ");//对称解密，加密工作密钥失败；
        errorCodes.put(0x1B35,"HSM_ERR_INDEX_KEY_NOTEXIST      ");//导入密钥密文，导出密钥索引不存在；
        errorCodes.put(0x1B41,"HSM_ERR_INDEX_MAC_KEY_NOTEXIST  ");//索引MAC，密钥索引不存在；
        errorCodes.put(0x1B42,"HSM_ERR_INDEX_MAC_WKENC         ");//索引MAC，按照索引计算MAC失败；
        // 0x1C12 is inserted before 0x1C11. Insertion order has no effect on lookups.
        errorCodes.put(0x1C12,"HSM_ERR_FILE_SIZE_MAX           ");//文件操作，文件大小达到上限
        errorCodes.put(0x1C11,"HSM_ERR_FILE_EXIST              ");//文件操作， 文件存在；
        errorCodes.put(0x1C13,"HSM_ERR_CREAT_FILE            \t");//文件操作，创建文件错误
        errorCodes.put(0x1C21,"HSM_ERR_NO_FILE_NAME            ");//文件写操作，文件名不存在；
        errorCodes.put(0x1C22,"HSM_ERR_WRITE_CACHE_LEN         ");//文件写操作，缓存长度错误；
        errorCodes.put(0x1C23,"HSM_ERR_WRITE_CACHE_DATA        ");//文件写操作，写文件缓存错误；
        errorCodes.put(0x1C31,"HSM_ERR_READ_NO_FILE_NAME       ");//文件读操作，文件名不存在；
        errorCodes.put(0x1C32,"HSM_ERR_READ_CACHE              ");//文件读操作，缓存错误；
        errorCodes.put(0x1C33,"HSM_ERR_READ_DATA               ");//文件读操作，读文件错误；
        errorCodes.put(0x1C34,"HSM_ERR_READ_CACHE_LEN          ");//文件读操作，缓存长度错误；
        errorCodes.put(0x1C41,"HSM_ERR_DEL_FILE_NO_FILE_NAME   ");//删除文件，文件名不存在；
        errorCodes.put(0x1C42,"HSM_ERR_DEL_FILE_NAME           ");//删除文件，删除文件名错误；
        errorCodes.put(0x1E11,"HSM_ERR_GENWKBYPK_ALGOMOD       ");//生成工作密钥，算法标识错误；
        errorCodes.put(0x1E12,"HSM_ERR_GENWKBYRPK_PUBENC       ");//生成工作密钥，公钥产生错误；
        errorCodes.put(0x1E13,"HSM_ERR_GENWKBYUPK_PUBENC       ");//生成工作密钥，公钥产生错误；
        errorCodes.put(0x1E21,"HSM_ERR_GENKMCRSA_WKENC         ");//加密输出密钥密文，加密输出密钥密文错误；
        errorCodes.put(0x1E41,"HSM_ERR_PUBOPT_LENLIMIT         ");//公钥操作，数据长度超过限制；
        errorCodes.put(0x1E42,"HSM_ERR_PUBOPT_INDEX            ");//公钥操作，公钥不存在；
        errorCodes.put(0x1E43,"HSM_ERR_PUBOPT                  ");//公钥操作，公钥加密失败；
        errorCodes.put(0x1E51,"HSM_ERR_PRIOPT_LENLIMIT         ");//私钥操作，数据长度超过限制；
        errorCodes.put(0x1E52,"HSM_ERR_PRIOPT_INDEX            ");//私钥操作，公钥不存在；
        errorCodes.put(0x1E53,"HSM_ERR_PRIOPT                  ");//私钥操作，解密失败；
        errorCodes.put(0x1E61,"HSM_ERR_WKENC_LENLIMIT          ");//工作密钥加密，数据长度错误；
        errorCodes.put(0x1E62,"HSM_ERR_WKENC_PRIDEC            ");//工作密钥加密，解密密文工作密钥错误，索引未授权；；
        errorCodes.put(0x1E63,"HSM_ERR_WKENC_WKENC             ");//工作密钥加密，加密失败；；
        errorCodes.put(0x1E71,"HSM_ERR_WKDEC_PRIDEC            ");//工作密钥解密，解密密文工作密钥错误，索引未授权；；
        errorCodes.put(0x1E72,"HSM_ERR_WKDEC_WKDEC             ");//工作密钥解密，解密失败；；
        errorCodes.put(0x1E91,"HSM_ERR_MHASHU_DEVICEMACH       ");//MHASH初始化，机器未登录；
        errorCodes.put(0x1EA1,"HSM_ERR_MHASHF_DEVICEMACH       ");//MHASH结束计算，机器未登录；
        // Has no trailing note, unlike most entries around it, but it is stored and found the same
        // way.
        errorCodes.put(0x1EA2,"HSM_ERR_MHASHF_FLAG       \t\t");
        errorCodes.put(0x1EB1,"HSM_ERR_SHASH_DEVICEMACH        ");//SHASH计算，机器未登录；
        errorCodes.put(0x1EC1,"HSM_ERR_SIGN_ALGOMOD            ");//私钥签名，算法标识错误；
        errorCodes.put(0x1EC2,"HSM_ERR_SIGN_INDEX              ");//私钥签名，索引错误；
        errorCodes.put(0x1EC3,"HSM_ERR_SIGN_PRIENC             ");//私钥签名，签名失败；
        errorCodes.put(0x1EC4,"HSM_ERR_SIGN_HEAD_HASH          ");//私钥签名，packet消息错误；
        errorCodes.put(0x1EC5,"HSM_ERR_SIGN_HEAD_HASHLEN       ");//私钥签名，信息摘要长度错误；
        errorCodes.put(0x1EC6,"HSM_ERR_SIGN_HEAD_MALLOC\t    ");
        errorCodes.put(0x1EC7,"HSM_ERR_SIGN_HEAD_PRIENC\t    ");//私钥签名，生成原文DER错误；
        errorCodes.put(0x1ED1,"HSM_ERR_VESIGN_ALGOMOD          ");//公钥验证签名，算法标识错误；
        errorCodes.put(0x1ED2,"HSM_ERR_VESIGN_INDEX            ");//公钥验证签名，索引错误；
        errorCodes.put(0x1ED3,"HSM_ERR_VESIGN_PUBDEC           ");//公钥验证签名，公钥解密失败；
        errorCodes.put(0x1ED4,"HSM_ERR_VERSIGN_VERIFY          ");//公钥验证签名，验证错误；
        errorCodes.put(0x1ED5,"HSM_ERR_VERSIGN_HEAD_HASH       ");//公钥验证签名，DER解析错误；
        errorCodes.put(0x1ED6,"HSM_ERR_VERSIGN_HEAD_HASHLEN    ");//公钥验证签名，原文长度；
        errorCodes.put(0x1ED7,"HSM_ERR_VERSIGN_HEAD_MALLOC\t    ");//公钥验证签名，申请内存错误；
        errorCodes.put(0x1ED8,"HSM_ERR_VERSIGN_HEAD_PRIENC\t    ");//公钥验证签名，签名原文错误；
        // The 0x15xx codes continue here, away from the earlier 0x15xx group. Each key is still
        // separate, so 0x1551 and 0x1542 resolve independently of where the block lists them.
        errorCodes.put(0x1551,"HSM_ERR_EXPORTCERT_TYPE         ");//导出证书类型错误
        errorCodes.put(0x1542,"HSM_ERR_EXGKEY_EX_PUBENC        ");//密钥交换，加密错误
        errorCodes.put(0x1543,"HSM_ERR_EXGKEY_EX_SYMDEC        ");//密钥交换，解密失败
        errorCodes.put(0x1EE1,"HSM_ERR_MAC_DATALEN             ");//MAC计算，计算长度错误;
        errorCodes.put(0x1EE2,"HSM_ERR_MAC_WKENC               ");//MAC计算，MAC计算错误;
        errorCodes.put(0x1F01,"HSM_ERR_GETDERPK_INDEX          ");//获取DER公钥,索引错误
        errorCodes.put(0x1F02,"HSM_ERR_EXPDERRSA_PUBDER        ");
        errorCodes.put(0x1F11,"HSM_ERR_DERVESIGN_ALGOMOD       ");//公钥验证DER签名，算法标识错误；
        errorCodes.put(0x1F12,"HSM_ERR_DERVESIGN_INDEX         ");//公钥验证DER签名，索引错误；
        errorCodes.put(0x1F13,"HSM_ERR_DERVESIGN_PUBDEC        ");//公钥验证DER签名，公钥解密失败；
        errorCodes.put(0x1F14,"HSM_ERR_DERVESIGN_VERIFY        ");//公钥验证DER签名，验证错误；
        errorCodes.put(0x1F15,"HSM_ERR_DERVESIGN_DECODE        ");//公钥验证DER签名，DER解析错误；
        errorCodes.put(0x1911,"HSM_ERR_GENRSABYPIN_GENKEY      ");//Pin生成RSA密钥对,产生密钥对失败
        errorCodes.put(0x1912,"HSM_ERR_GENRSABYPIN_PINENC      ");//Pin生成RSA密钥对,加密公钥错误
        errorCodes.put(0x1921,"HSM_ERR_GENRSABYWK_PADMOD       ");//工作密钥生成RSA密钥对,补位模式错误；
        errorCodes.put(0x1922,"HSM_ERR_GENRSABYWK_INDEX        ");//工作密钥生成RSA密钥对,索引错误；
        errorCodes.put(0x1923,"HSM_ERR_GENRSABYWK_PRIDEC       ");//工作密钥生成RSA密钥对,公钥解密错误；
        errorCodes.put(0x1924,"HSM_ERR_GENRSABYWK_WKENC        ");//工作密钥生成RSA密钥对,加密失败；
        errorCodes.put(0x1931,"HSM_ERR_CONVERTKEY_ALGOMOD      ");//密钥转换，算法标识错误；
        errorCodes.put(0x1932,"HSM_ERR_CONVERTKEY_INDEX        ");//密钥转换，索引错误；
        errorCodes.put(0x1933,"HSM_ERR_CONVERTKEY_PRIDEC       ");//密钥转换，公钥解密错误；
        errorCodes.put(0x1934,"HSM_ERR_CONVERTKEY_SYMENC       ");//密钥转换，工作密钥加密失败；
        errorCodes.put(0x1941,"HSM_ERR_UPGRADEPK_WKDEC        \t");//密钥升级，工作密钥解密失败
        errorCodes.put(0x1942,"HSM_ERR_UPGRADEPK_WKENC        \t");//密钥升级，用公钥加密工作密钥失败
        errorCodes.put(0x1951,"HSM_ERR_TRANSFERPK_ALGOMOD      ");//公钥转加密，算法标识错误
        // Carries the same text as 0x1951 under a different key, so a caller reading only the
        // message cannot tell these two codes apart. The numeric code that getErrorInfo(int)
        // appends is what separates them.
        errorCodes.put(0x1952,"HSM_ERR_TRANSFERPK_ALGOMOD      ");//公钥转加密，算法标识错误
        errorCodes.put(0x1953,"HSM_ERR_TRANSFERPK_INDEX        ");//公钥转加密，索引错误
        errorCodes.put(0x1954,"HSM_ERR_TRANSFERPK_PRIDEC       ");//公钥转加密，私钥解密失败
        errorCodes.put(0x1955,"HSM_ERR_TRANSFERPK_WKDEC        ");//公钥转加密，工作密钥解密失败
        errorCodes.put(0x1956,"HSM_ERR_TRANSFERPK_WKENC        ");//公钥转加密，二次加密失败
        errorCodes.put(0x1957,"HSM_ERR_TRANSFERPK_PUBENC       ");//公钥转加密，公钥加密失败
        errorCodes.put(0x1961,"HSM_ERR_ENCTRANSDATA_ALGOMOD    ");//数据转加密，算法标识错误
        errorCodes.put(0x1962,"HSM_ERR_ENCTRANSDATA_INDEX      ");//数据转加密，索引1错误
        errorCodes.put(0x1963,"HSM_ERR_ENCTRANSDATA_WKDEC      ");//数据转加密，工作密钥解密失败
        errorCodes.put(0x1964,"HSM_ERR_ENCTRANSDATA_WKENC      ");//数据转加密，工作密钥加密失败
        errorCodes.put(0x1965,"HSM_ERR_ENCTRANSDATA_PUBENC     ");//数据转加密，公钥加密失败
        errorCodes.put(0x1971,"HSM_ERR_ENCTRANSDATA_PRIDEC     ");//数据转加密，私钥解密失败
        errorCodes.put(0x1972,"HSM_ERR_ENCTRANSDATA_WKDECDATA  ");//数据转加密，THR批解密失败
        errorCodes.put(0x1973,"HSM_ERR_ENCTRANSDATA_WKDECMK    ");//数据转加密，数据主密钥解密失败
        errorCodes.put(0x1981,"HSM_ERR_ENCTRANSPLAIN_ALGOMOD   ");//数据转加密，算法标识错误
        // Has the same name as 0x1981 under its own key, so only the appended number separates the
        // two in output.
        errorCodes.put(0x1982,"HSM_ERR_ENCTRANSPLAIN_ALGOMOD   ");//数据加密转换，算法标识错误
        errorCodes.put(0x1983,"HSM_ERR_ENCTRANSPLAIN_INDEX     ");//数据加密转换，索引错误
        errorCodes.put(0x1984,"HSM_ERR_ENCTRANSPLAIN_PRIDEC    ");//数据加密转换，公钥解密失败
        errorCodes.put(0x1985,"HSM_ERR_ENCTRANSPLAIN_WKDECDATA ");//数据加密转换，工作密钥加密失败
        errorCodes.put(0x1991,"HSM_ERR_EXCHGPRO_ALGOMOD        ");//密钥交换协议，算法标识错误
        errorCodes.put(0x1992,"HSM_ERR_EXCHGPRO_INDEX        \t");//密钥交换协议，索引错误
        errorCodes.put(0x1993,"HSM_ERR_EXCHGPRO_PRIDEC        \t");//密钥交换协议，私钥解密失败
        errorCodes.put(0x1994,"HSM_ERR_EXCHGPRO_WKDECDATA      ");//密钥交换协议，工作密钥解密失败
        errorCodes.put(0x1995,"HSM_ERR_EXCHGPRO_PUBENC        \t");//密钥交换协议，公钥加密失败
        errorCodes.put(0x19A1,"HSM_ERR_ENCTRANSDATA_EX_ALGOMOD ");//数据加密转换（密钥交换格式）， 算法标识错误
        errorCodes.put(0x19A2,"HSM_ERR_ENCTRANSDATA_EX_INDEX   ");//数据加密转换（密钥交换格式）， 索引错误；
        errorCodes.put(0x19A3,"HSM_ERR_ENCTRANSDATA_EX_WKDEC   ");//数据加密转换（密钥交换格式）， 工作密钥解密失败；
        errorCodes.put(0x19A4,"HSM_ERR_ENCTRANSDATA_EX_WKENC   ");//数据加密转换（密钥交换格式）， 工作密钥加密失败；
        errorCodes.put(0x19A5,"HSM_ERR_ENCTRANSDATA_EX_PUBENC  ");//数据加密转换（密钥交换格式）， 公钥加密失败；
        // Repeats the text of 0x19A5 under a separate key, the same way the earlier paired entries
        // do.
        errorCodes.put(0x19A6,"HSM_ERR_ENCTRANSDATA_EX_PUBENC  ");
        // The 0x12xx and 0x13xx codes come in groups; where the same name appears under another
        // key (for example 0x1263 and 0x1311), the separate keys keep both entries.
        errorCodes.put(0x1201,"HSM_ERR_GENECCKEY               ");//生成ECC密钥
        errorCodes.put(0x1211,"HSM_ERR_ECCKEY_EXPORT_INDEX     ");//导出ECC密钥索引问题
        errorCodes.put(0x1221,"HSM_ERR_ECCKEY_E_INDEX          ");//生成密钥密文索引问题
        errorCodes.put(0x1222,"HSM_ERR_ECCKEY_LENGTH          \t");//密钥长度问题
        errorCodes.put(0x1223,"HSM_ERR_ECCKEY_ENCRYPT          ");//密钥分量加密
        errorCodes.put(0x1224,"HSM_ERR_IMPORT_ECCKEY          \t");//导入ECC密钥
        errorCodes.put(0x1231,"HSM_ERR_ECCKEY_D_INDEX          ");//分量密钥加密问题
        errorCodes.put(0x1232,"HSM_ERR_ECCKEY_D_LENGTH         ");//分量密钥长度
        errorCodes.put(0x1233,"HSM_ERR_ECCKEY_DECRYPT          ");//分量密钥加密
        errorCodes.put(0x1234,"HSM_ERR_IMPORT_D_ECCKEY         ");//提取SM2密钥的D分量
        errorCodes.put(0x1235,"HSM_ERR_ECCKEY_D_DATALEN        ");//分量长度
        errorCodes.put(0x1241,"HSM_ERR_SIGN_INDEX          \t");//ECC签名索引
        errorCodes.put(0x1242,"HSM_ERR_SIGN_HASH          \t\t");//ECC杂凑格式
        errorCodes.put(0x1243,"HSM_ERR_SIGN                    ");//签名
        errorCodes.put(0x1251,"HSM_ERR_VERIFY_SIGN_INDEX       ");//ECC验签索引
        errorCodes.put(0x1252,"HSM_ERR_VERIFY_SIGN_HASH        ");//验签哈希
        errorCodes.put(0x1253,"HSM_ERR_VERIFY_SIGN             ");//ECC验签错误
        errorCodes.put(0x1261,"HSM_ERR_ECCCHANGE_INDEX         ");//ECC换密索引
        errorCodes.put(0x1262,"HSM_ERR_ECCCHANGE               ");//ECC换密出错
        errorCodes.put(0x1263,"HSM_ERR_ECCKEY                  ");//ECC密钥
        errorCodes.put(0x1264,"HSM_ERR_ECCTMPKEY               ");//获取临时密钥出错
        errorCodes.put(0x1265,"HSM_ERR_EXPORTKEY               ");//导出密钥索引错误
        errorCodes.put(0x1271,"HSM_ERR_IMPORTKEY               ");//导入密钥密文
        errorCodes.put(0x1272,"HSM_ERR_GEN_KEY\t\t\t\t\t");//生成密钥
        errorCodes.put(0x1281,"HSM_ERR_IMPORTKEK\t\t\t\t");//导入密钥加密密钥
        errorCodes.put(0x1282,"HSM_ERR_ENCMOD\t\t\t\t\t");//加密模式
        errorCodes.put(0x1291,"HSM_ERR_IMPORT_PLAIN_IVWK\t\t");//导入密钥密文-ECB加密模式
        errorCodes.put(0x12A1,"HSM_ERR_ECCKEY_DESTORY\t\t\t");//密钥销毁
        errorCodes.put(0x12B1,"HSM_ERR_WRITE_KEK\t\t\t\t");//写入密钥加密密钥
        errorCodes.put(0x12D1,"HSM_ERR_ECCKEY_INDEX_2D\t\t\t");
        errorCodes.put(0x12D2,"HSM_ERR_ECCKEY_HASH\t\t\t\t");//密钥分量杂凑
        errorCodes.put(0x12E1,"HSM_ERR_DIGIT_INDEX             ");//数字信封索引错误
        errorCodes.put(0x12E2,"HSM_ERR_DIGIT_KEK\t\t\t \t");//数字信封不支持的密钥加密密钥模式
        errorCodes.put(0x12E3,"HSM_ERR_DIGIT_KEYLEN            ");//数字信封密钥密文长度
        errorCodes.put(0x12E4,"HSM_ERR_DIGIT_IMPORT_ECCKEY     ");//提取SM2密钥的分量
        errorCodes.put(0x12E5,"HSM_ERR_DIGIT_ECC_ENC           ");//SM2加密出错
        errorCodes.put(0x1301,"HSM_ERR_GENKEY                  ");//生成密钥
        errorCodes.put(0x1311,"HSM_ERR_ECCKEY                  ");//SM2密钥加密密钥
        errorCodes.put(0x1312,"HSM_ERR_ECCTMPKEY               ");//SM2密钥加密临时密钥
        errorCodes.put(0x1313,"HSM_ERR_ECCIMPROT               ");//SM2导入对角线密钥
        errorCodes.put(0x1314,"HSM_ERR_ECC_CHA                 ");//SM2密钥换密
        errorCodes.put(0x1315,"HSM_ERR_ECC_CHA_EXPORT          ");//SM2导出密钥
        // Last of the symbolic-name entries; the keys after it carry plain-language messages
        // again.
        errorCodes.put(0x1E80,"HSM_ERR_HASH_INIT               ");
        // 0x2001 and 0x2002 are the highest keys in the table. Their messages also end in trailing
        // spaces, which carry into the output.
        errorCodes.put(0x2001,"输入参数错误               ");
        errorCodes.put(0x2002,"口令错误              ");
        // Placed after the 0x2xxx codes, but 0x1007 and 0x1008 fall between 0x1002 and 0x1030
        // numerically. Position in the block makes no difference to lookups.
        errorCodes.put(0x1007,"无私钥使用权限              ");
        errorCodes.put(0x1008,"不存在的密钥调用               ");
    }

    /**
     * Wraps a reply on its own and leaves sendData null. isError starts as true and errorInfo as
     * null, since this constructor sets neither.
     */
    public HSMResponseData(byte[] responseData)
    {
        this.data = responseData;
    }

    /**
     * Hands back the array reference that was stored, not a copy, so writing into the returned
     * array changes what later callers see.
     */
    public byte[] getData()
    {
        return data;
    }

    /**
     * Returns the flag without consulting the data bytes or the error table, so for an instance
     * built here the answer is its starting value, true.
     */
    public boolean isError()
    {
        return isError;
    }

    /**
     * With no argument this returns the instance field. Calling getErrorInfo with an int selects
     * the static overload instead, which formats a message from the table. The two overloads share
     * a name, so check which one a call site means.
     */
    public String getErrorInfo()
    {
        return errorInfo;
    }

    /**
     * Stores both reply and request references as given, so either may be null if the caller
     * passes null. The remaining fields keep their defaults, as with the one-argument constructor.
     */
    public HSMResponseData(byte[] data,byte[] sendData)
    {
        this.data = data;
        this.sendData = sendData;
    }

    /**
     * Returns null for instances made with the one-argument constructor unless setSendData has
     * been called since.
     */
    public byte[] getSendData()
    {
        return sendData;
    }

    /**
     * Replaces the stored reference; passing null clears it. The data array and the other fields
     * are left as they are.
     */
    public void setSendData(byte[] sendData)
    {
        this.sendData = sendData;
    }

    /**
     * Maps a numeric code to display text and always appends the code itself, so the result is
     * never null even for codes missing from the table. Works without an instance, and any int is
     * accepted, including negative values, which simply miss the table.
     */
    public static String getErrorInfo( int errorCode)
    {
        // The int argument is boxed to Integer for the HashMap lookup, so for example 0x61 finds
        // the entry inserted with the literal 0x61.
        String errorInfo= errorCodes.get(errorCode);
        // A missing key gives null from get. The check treats null and an empty message the same
        // way and uses a fixed fallback in both cases, so the concatenation below never turns a
        // null into the word "null".
        if(null == errorInfo || "".equals(errorInfo)){
            errorInfo = "unknown error";
        }
        // String concatenation prints the int in decimal, not hex, so the codes written in hex
        // above show up differently here. For example, 0x61 gives its message plus " 错误码：97", and
        // 0x1001 gives "HSM_ERR_RSA_GEN" followed by its trailing spaces and then " 错误码：4097". An
        // unlisted 0x9999 gives "unknown error 错误码：39321".
        errorInfo += " 错误码："+errorCode;
        // Returns a fresh string on each call. The lookup only reads the map, so the shared table
        // and the instance errorInfo field are never changed here.
        return errorInfo;
    }
}
