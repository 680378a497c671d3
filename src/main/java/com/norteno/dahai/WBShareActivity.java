/*
 * Empty subclass that gives the sharing library's Weibo callback activity a class in this package.
 */
package com.norteno.dahai;

import com.umeng.socialize.media.WBShareCallBackActivity;

public class WBShareActivity extends WBShareCallBackActivity{
}
