/*
 * Numeric error codes carried in task results and upload returns. The thousands digit groups them:
 * 1 parameters, 2 init data, 3 HTTP and DNS, 4 auth, 5 system and files, 6 task state, 7 process.
 */
package com.tencent.gcloud.transceivertool.constant;

public enum ErrorCode {
    SUCCESS(0),
    ERROR_PARAM_REQ_INVALID(1001),
    ERROR_PARAM_TASK_INVALID(1002),
    ERROR_DATA_INIT_INVALID(2001),
    ERROR_DATA_INIT_PARSE(2002),
    ERROR_HTTP_RESP_NULL(3001),
    ERROR_HTTP_RESP_CODE(3002),
    ERROR_DNS_RESOLVE(3003),
    ERROR_AUTH_DECRYPT(4001),
    ERROR_SYSTEM_IO(5001),
    ERROR_SYSTEM_NO_FILE(5002),
    ERROR_SYSTEM_FILELIST_EMPTY(5003),
    ERROR_SYSTEM_FILE_SIZE(5004),
    ERROR_SYSTEM_COMPRESS(5005),
    ERROR_PRIVATE_FILE(5006),
    ERROR_OSVERSION_UNSUPPORT(5007),
    ERROR_TASK_OVER_MAXIMUM(6001),
    ERROR_TASK_FAIL_UNKNOWN(6002),
    ERROR_STATUS_UNSUPPORT(6003),
    ERROR_PROCESS_NO_CMD(7001);

    private final int key;

    ErrorCode(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }

    public String getKeyStr() {
        return String.valueOf(key);
    }
}
