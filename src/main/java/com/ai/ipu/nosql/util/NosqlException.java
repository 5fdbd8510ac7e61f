/*
 * Lists the error conditions of the nosql layer, each with a fixed Chinese text returned by
 * getDescription; being an enum, it cannot be thrown itself.
 */
package com.ai.ipu.nosql.util;

/**
 * nosql的异常信息<br>
 */
public enum NosqlException {
    // 数据或条件为空
    DATA_IS_NULL("数据或条件为空"),
    // 查询结果为空
    RESULT_IS_NULL("查询结果为空"),
    // 密码已加密，但未配置解密类
    IPU_NOSQL_DECRYPTED_CLASS_IS_NULL("密码已加密，但未配置解密类decryptedClass"),
    // 密码已加密，但未配置解密方法
    IPU_NOSQL_DECRYPTED_METHOD_IS_NULL("密码已加密，但未配置解密方法decryptedMethod"),
    // 加密密码的格式错误
    IPU_NOSQL_ENCRYPTED_PASSWD_STYLE_ERR("加密密码的格式错误，应为@加密算法@密文"),
    // 未配置服务端地址
    IPU_NOSQL_SERVER_PROPERTIES_ERR("未配置数据源的服务端地址servers"),
    // 读取偏好配置错误
    IPU_NOSQL_READ_PREFERENCE_ERR("读取偏好readPreference配置错误，应为nearest、primary、primaryPreferred、secondary或secondaryPreferred"),
    // 验证模式为空
    IPU_NOSQL_AUTH_MECHANISM_IS_NULL("验证模式authMechanism为空"),
    // 验证模式配置错误
    IPU_NOSQL_AUTH_MECHANISM_STYLE_ERR("验证模式authMechanism配置错误，应为SCRAM-SHA-1或SCRAM-SHA-256");

    /**
     * Set once in the constructor and final, so each constant's text never changes.
     */
    private final String description;

    NosqlException(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
