/*
 * Maps a numeric player error code to a user-facing Chinese message through a single static
 * lookup, with no state kept between calls. Codes in the 20000 and 30000 groups each have their
 * own text, and any other code falls to a generic "contact support" message. The code is always
 * appended to the text so it appears on screen whatever message is chosen.
 */
package com.norteno.dahai.player;

/**
 * 获取视频错误返回对应的错误提示
 */

public class PlayerErrorMessages {

    /**
     * Always returns a non-null string built from the matched message plus a code suffix, so
     * callers never need to handle a missing entry.
     */
    public static String getErrorMessage(int errorCode) {
        String value;
        // Codes 30013 and 30016 yield identical text, so the message alone cannot tell them apart;
        // only the appended code does.
        switch (errorCode) {
            case 20003:
                value = "无法连接网络，请连接网络后播放";
                break;
            case 20004:
                value = "流量超标";
                break;
            case 20005:
                value = "账号过期";
                break;
            case 20007:
                value = "本地视频文件损坏，请重新下载";
                break;
            case 20008:
                value = "播放异常，请重新播放";
                break;
            case 20009:
                value = "非法播放";
                break;
            case 20010:
                value = "请先设置播放凭证，再进行播放";
                break;
            case 20011:
                value = "视频状态异常，无法播放";
                break;
            case 20014:
                value = "视频id不正确，请设置正确的视频id进行播放";
                break;
            case 20015:
                value = "清晰度不正确，请设置正确的清晰度进行播放";
                break;
            case 20016:
                value = "视频信息加载失败，请重新播放";
                break;
            case 20017:
                value = "MP4 播放地址服务器数据错误";
                break;
            case 20018:
                value = "HLS 播放地址服务器数据错误";
                break;
            case 30001:
                value = "请设置播放速度";
                break;
            case 30002:
                value = "找不到本地下载的视频文件，请连网后重新下载";
                break;
            case 30003:
                value = "视频不支持1.5倍自动清晰度播放";
                break;
            case 30004:
                value = "视频不支持1.5倍当前清晰度播放";
                break;
            case 30005:
                value = "1.5倍当前清晰度视频正在编码中";
                break;
            case 30006:
                value = "HLS 1.5倍播放地址服务器数据错误";
                break;
            case 30007:
                value = "切换清晰度相同，请选择其它清晰度";
                break;
            case 30008:
                value = "切换播放速度相同，请选择其它播放速度";
                break;
            case 30009:
                value = "未开始播放视频不能切换清晰度，请先播放视频";
                break;
            case 30010:
                value = "未开始播放视频不能切换播放速度，请先播放视频";
                break;
            case 30011:
                value = "视频信息加载中出现异常，请重新播放";
                break;
            case 30012:
                value = "视频问答数据加载失败，请重新播放";
                break;
            case 30013:
                value = "播放地址异常，无法播放";
                break;
            case 30014:
                value = "视频没有这个清晰度，请切换其它清晰度";
                break;
            case 30015:
                value = "播放授权获取失败，请重新播放";
                break;
            case 30016:
                value = "播放地址异常，无法播放";
                break;
            case 30017:
                value = "视频异常结束，请重新播放";
                break;
            case 30018:
                value = "检测到拒绝读取存储设备，请先为应用程序分配权限，再重新播放";
                break;
            // Any unlisted value, including zero and negatives, lands here, e.g. 12345 gives the
            // generic text followed by "(error code 12345)".
            default:
                value = "播放异常，请联系管理员或者客服";
                break;
        }
        // For 20003 the result is the network message followed directly by "(error code 20003)",
        // with no space before the parenthesis.
        return value + "(error code " + errorCode + ")";
    }
}
