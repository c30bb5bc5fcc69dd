/*
 * Implements UpgradeHelp and prepares the module's version-query command as bytes when the object
 * is created. The command is the same "version:?\n" plus one zero byte that UpgradingActivity
 * sends.
 */
package org.telteto.tools;

import org.telteto.MyApplication;
import org.torvalio.telteto.BuildConfig;

public class UpgradeHelpImp implements UpgradeHelp {
    private final String TAG = getClass().getSimpleName();

    private static final int tag_getversion = 1;
    private static final int tag_upgrade = 2;

    /**
     * Built once per instance from tag_getversion.
     */
    private byte[] mGetModuleVersionCMDBytes = toBytes(tag_getversion);

    @Override
    public void getModuleVersion(NetUtil netUtil, String targetIP) {
        if (netUtil != null && targetIP != null && targetIP.length() > 0) {
            netUtil.send(mGetModuleVersionCMDBytes, targetIP);
        }
    }

    @Override
    public void sendUpgradeCMD(NetUtil netUtil, String targetIP) {
        if (netUtil != null && targetIP != null && targetIP.length() > 0) {
            netUtil.send(("upgrade:http://" + netUtil.getInetAddress() + ":" + BuildConfig.ServerPort + "/"
                    + MyApplication.Module_Version_Normal + "\n").getBytes(), targetIP);
        }
    }

    /**
     * Only tag_getversion produces bytes: "version:?\n" is copied and a zero byte is appended,
     * making the array one byte longer; any other tag, including tag_upgrade, returns null.
     */
    private byte[] toBytes(int tag) {
        byte[] bytes = null;

        switch (tag) {
            case tag_getversion:
                byte[] cmdBytes = "version:?\n".getBytes();
                int cmdLength = cmdBytes.length;

                bytes = new byte[cmdLength + 1];
                System.arraycopy(cmdBytes, 0, bytes, 0, cmdLength);
                // 添加结尾
                bytes[cmdLength] = 0;
                break;
        }

        return bytes;
    }
}
