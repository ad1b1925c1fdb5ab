/*
 * Callback that T4View.appLoaded invokes through onLoaded when set.
 */
package com.dorreren.intellitrailer;

public interface T4ViewEventHandler
{
    public void onLoaded();
}
