/*
 * Names the string keys under which system, device and app parameters are put into openlog data,
 * so every sender spells them the same way. All are compile-time constants, so their values are
 * inlined where they are used, and changing a value here changes the key that is sent. Entries
 * marked deprecated are still declared, and using them raises a compiler warning with an empty
 * message.
 */
package com.taptap.sdk.openlog.internal.constants

/**
 * openlog-跟系统参数有关
 */
object TapOpenlogParamConstants {
    // 设备 id
    const val PARAM_OAID = "oaid"
    // 设备 id
    @Deprecated("")
    const val PARAM_CAID = "caid"
    const val PARAM_GID = "gid"
    // 包名
    const val PARAM_APP_PACKAGE_NAME = "app_package_name"
    // app 版本名称
    const val PARAM_APP_VERSION = "app_version"
    // app 版本号
    const val PARAM_APP_VERSION_CODE = "app_version_code"
    // 渠道参数
    const val PARAM_TRACK_CODE = "track_code"
    const val PARAM_INSTALL_UUID = "install_uuid"
    // sdk 版本号
    const val PARAM_SV = "sv"
    // android id
    const val PARAM_ANDROID_ID = "android_id"
    const val PARAM_PN = "pn"
    // tap 的 openID
    const val PARAM_OPEN_ID = "open_id"
    // 日志编号
    const val PARAM_T_LOG_ID = "t_log_id"
    const val PARAM_P_SESSION_ID = "p_session_id"
    // 手机型号
    const val PARAM_MOBILE_TYPE = "mobile_type"
    /**
     * Width and height go under two separate keys rather than one combined value.
     */
    const val PARAM_WIDTH = "width"
    const val PARAM_HEIGHT = "height"
    const val PARAM_OS = "os"
    const val PARAM_CPU_ABIS = "cpu_abis"
    const val PARAM_ROM = "rom"
    const val PARAM_TOTAL_ROM = "total_rom"
    const val PARAM_HARDWARE = "hardware"
    const val PARAM_SDK_LOCALE = "sdk_locale"
    const val PARAM_RAM = "ram"
    const val PARAM_DEVICE_ID = "device_id"
    const val PARAM_NETWORK_TYPE = "network_type"
    const val PARAM_DV = "dv"
    const val PARAM_TOTAL_RAM = "total_ram"
    const val PARAM_CPU = "cpu"
    const val PARAM_TAPSDK_PROJECT = "tapsdk_project"
    const val PARAM_MD = "md"
    const val PARAM_TIMESTAMP = "timestamp"
    const val PARAM_TIMEZONE = "timezone"

    /**
     * 以下为不再使用的参数
     */
    // tds 的用户 id
    @Deprecated("")
    const val PARAM_TDS_USER_ID = "tds_user_id"
}
