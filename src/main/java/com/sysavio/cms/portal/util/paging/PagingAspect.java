package com.sysavio.cms.portal.util.paging;

import org.aspectj.runtime.internal.CFlowStack;

/**
 * The paging aspect's run-time side, as the woven callers use it: the control-flow stack of the
 * {@link PageTarget} methods being run, and the paging values of the calling thread. A caller
 * sets the values with {@link #setPaging} before calling a page target, reads the total with
 * {@link #getCount} after it, and clears them with {@link #clear}. Paging applies only while all
 * four values are set.
 */
public class PagingAspect {

    /** The PageTarget annotations of the paged calls under way on this thread. */
    public static final CFlowStack ajc$cflowStack$0 = new CFlowStack();

    private static final PagingAspect INSTANCE = new PagingAspect();

    private final ThreadLocal<Integer> _start = new ThreadLocal<Integer>();
    private final ThreadLocal<Integer> _length = new ThreadLocal<Integer>();
    private final ThreadLocal<String> _sortBy = new ThreadLocal<String>();
    private final ThreadLocal<Boolean> _isAscending = new ThreadLocal<Boolean>();
    private final ThreadLocal<Integer> _count = new ThreadLocal<Integer>();

    public static PagingAspect aspectOf() {
        return INSTANCE;
    }

    /**
     * Sets the paging of this thread's next page target calls.
     * @param start The zero-based first row.
     * @param length The maximum number of rows.
     * @param sortBy The property path to sort by.
     * @param isAscending The sort direction.
     */
    public static void setPaging(Integer start, Integer length, String sortBy, Boolean isAscending) {
        INSTANCE._start.set(start);
        INSTANCE._length.set(length);
        INSTANCE._sortBy.set(sortBy);
        INSTANCE._isAscending.set(isAscending);
    }

    /** @return The total number of rows of the last paged call on this thread, or null. */
    public static Integer getCount() {
        return INSTANCE._count.get();
    }

    /** Clears this thread's paging values and count. */
    public static void clear() {
        setPaging(null, null, null, null);
        INSTANCE._count.remove();
    }

    public static ThreadLocal<Integer> ajc$inlineAccessFieldGet$com_sysavio_cms_portal_util_paging_PagingAspect$com_sysavio_cms_portal_util_paging_PagingAspect$_start(PagingAspect aspect) {
        return aspect._start;
    }

    public static ThreadLocal<Integer> ajc$inlineAccessFieldGet$com_sysavio_cms_portal_util_paging_PagingAspect$com_sysavio_cms_portal_util_paging_PagingAspect$_length(PagingAspect aspect) {
        return aspect._length;
    }

    public static ThreadLocal<String> ajc$inlineAccessFieldGet$com_sysavio_cms_portal_util_paging_PagingAspect$com_sysavio_cms_portal_util_paging_PagingAspect$_sortBy(PagingAspect aspect) {
        return aspect._sortBy;
    }

    public static ThreadLocal<Boolean> ajc$inlineAccessFieldGet$com_sysavio_cms_portal_util_paging_PagingAspect$com_sysavio_cms_portal_util_paging_PagingAspect$_isAscending(PagingAspect aspect) {
        return aspect._isAscending;
    }

    public static ThreadLocal<Integer> ajc$inlineAccessFieldGet$com_sysavio_cms_portal_util_paging_PagingAspect$com_sysavio_cms_portal_util_paging_PagingAspect$_count(PagingAspect aspect) {
        return aspect._count;
    }
}
