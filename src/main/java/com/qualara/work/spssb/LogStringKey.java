package com.qualara.work.spssb;

/**
 * Interface of keys used to get parameters out of PRMS.
 */
public interface LogStringKey
{
    /**
     * The "$$prms/" prefix is part of each key string, so lookups must use the full value.
     */
    String SPSSSVR_ERROR_STR = "$$prms/spsssvr_error_str";
    String SPSSSVR_JOB_NAME = "$$prms/spsssvr_job_name";
    String LOG_EXIT_CODE = "$$prms/process_exit_code";
    String LOG_SPSSSVR_DETAILS = "$$prms/log_spsssvr_details";
    // couldn't find server
    String LOG_SPSSSVR_DOWN = "$$prms/log_spsssvr_down";
    // no free licenses
    String LOG_SPSSSVR_REJECT = "$$prms/log_spsssvr_reject";
    // Job Failed
    String LOG_SPSSSVR_FAIL = "$$prms/log_spsssvr_fail";
    // Job succeeded
    String LOG_SPSSSVR_SUCCESS = "$$prms/log_spsssvr_success";
    // Canceled
    String LOG_SPSSSVR_CANCEL = "$$prms/log_spsssvr_cancel";
}
