package kd.fi.gl.business.service.common;

import kd.fi.gl.util.GLUtil;

/**
 * The general ledger's bill parameters: settings of its forms that hold for every org. They are
 * kept as system parameters (gl_sysparam) of no org (org 0); an unset parameter has its default.
 */
public class BillParamService {

    /** The most notices that the notice check forms show (key noticecheckcapacity). */
    public static final String NOTICE_CHECK_CAPACITY = "noticecheckcapacity";

    /** Reports gather their rows on the calling thread only (key enablesinglethread). */
    public static final String ENABLE_SINGLE_THREAD = "enablesinglethread";

    /** The account balance report shows assist groups as text (key accbalassgrptext). */
    public static final String ACCBAL_ASSGRP_TEXT = "accbalassgrptext";

    private static final int DEFAULT_NOTICE_CHECK_CAPACITY = 10000;

    private BillParamService() {
    }

    /** The most notices that one query of a notice check form returns; 10000 when unset. */
    public static int capacityLimitByNoticeCheckForm() {
        Object value = GLUtil.getSystemParam(NOTICE_CHECK_CAPACITY, 0L);
        return value == null ? DEFAULT_NOTICE_CHECK_CAPACITY : Integer.parseInt(value.toString().trim());
    }

    /** Whether reports gather their rows on the calling thread only; false when unset. */
    public static boolean isEnableSingleThread() {
        return isOn(ENABLE_SINGLE_THREAD);
    }

    /** Whether the account balance report shows assist groups as text; false when unset. */
    public static boolean isAccBalAssgrpTextEnabled() {
        return isOn(ACCBAL_ASSGRP_TEXT);
    }

    private static boolean isOn(String key) {
        Object value = GLUtil.getSystemParam(key, 0L);
        return value != null && Boolean.parseBoolean(value.toString().trim());
    }
}
