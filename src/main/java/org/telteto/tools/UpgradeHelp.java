/*
 * Declares the two module-upgrade steps: querying the version and sending upgrade.
 */
package org.telteto.tools;

public interface UpgradeHelp {
    /**
     * 获取模组最新版本号
     */
    void getModuleVersion(NetUtil netUtil, String targetIP);

    /**
     * 发送升级的命令
     */
    void sendUpgradeCMD(NetUtil netUtil, String targetIP);

}
