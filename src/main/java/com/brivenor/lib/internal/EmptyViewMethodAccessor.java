/*
 * Declares two ways to attach a view shown when the host has no content.
 */
package com.brivenor.lib.internal;

import android.view.View;

/**
 * 自定义空视图
 */
public interface EmptyViewMethodAccessor {

    public void setEmptyView(View emptyView);

    public void setEmptyViewInternal(View emptyView);

}
