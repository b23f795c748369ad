/*
 * Stores and looks up, per mesh network name, the provisioner name and configuration file path in
 * the mesh config table through the shared greenDAO session, which DaoSessionHelper.init must have
 * opened. The private lookups filter by network name, and optionally by provisioner name; the
 * checked variants also require enable = true. They return the first match or throw
 * InvalidParamError. The public getters, exist checks and updates are built on these lookups, and
 * the exist methods turn the exception into false. Disabling a row keeps it in the table, while
 * the clear methods delete rows.
 */
package com.evbenia.meshenginelib.db.dao;

import android.util.Pair;

import com.evbenia.meshenginelib.db.MeshConfigFileBeanDao;
import com.evbenia.meshenginelib.db.MeshConfigFileBeanDao.Properties;
import com.evbenia.meshenginelib.db.bean.MeshConfigFileBean;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.greendao.query.Query;

public abstract class MeshConfigFileDaoHelper extends BaseDaoHelper {
    /**
     * Fetched on each call, so it throws RuntimeException whenever the session has not been
     * initialised.
     */
    private static MeshConfigFileBeanDao getDao() {
        return DaoSessionHelper.getSession().getMeshConfigFileBeanDao();
    }

    /**
     * 获取当前所有Mesh配置文件记录（不检查enable）
     *
     * @return Mesh network名称与(配网设备名称, 配置文件路径)的键值对
     */
    public static Map<String, Pair<String, String>> getAllMeshConfigWithoutCheck() {
        List<MeshConfigFileBean> list = getDao().loadAll();
        // Rows with the same network name collapse into one key, and the row visited last by
        // loadAll replaces the earlier ones; an empty table gives an empty map.
        Map<String, Pair<String, String>> map = new HashMap<>();
        for (MeshConfigFileBean value : list) {
            map.put(value.getNetworkName(), new Pair<>(value.getProvisionName(), value.getFilePath()));
        }
        return map;
    }

    /**
     * 获取当前Mesh配置文件中所有enable为true的Mesh的文件路径
     *
     * @return Mesh network名称与(配网设备名称, 配置文件路径)的键值对
     */
    public static Map<String, Pair<String, String>> getAllMeshConfig() {
        List<MeshConfigFileBean> list = getDao().loadAll();
        Map<String, Pair<String, String>> map = new HashMap<>();
        for (MeshConfigFileBean value : list) {
            // Rows whose enable is false are left out, so a name can be missing here yet present
            // in getAllMeshConfigWithoutCheck.
            if (value.getEnable()) {
                map.put(value.getNetworkName(), new Pair<>(value.getProvisionName(), value.getFilePath()));
            }
        }
        return map;
    }


    private static MeshConfigFileBean getBean(String networkName) {
        Query<MeshConfigFileBean> query = getDao()
                .queryBuilder()
                .where(Properties.NetworkName.eq(networkName), Properties.Enable.eq(true))
                .build();
        // When several enabled rows share the name, the first in the query result is returned; if
        // none match, InvalidParamError is thrown carrying the name.
        if (query.list().size() > 0) {
            return query.list().get(0);
        } else {
            throw new InvalidParamError(networkName);
        }
    }


    /**
     * Works like getBean but also matches disabled rows, so it finds records that
     * removeMeshConfigByName has disabled.
     */
    private static MeshConfigFileBean getBeanWithoutCheck(String networkName) {
        Query<MeshConfigFileBean> query = getDao()
                .queryBuilder()
                .where(Properties.NetworkName.eq(networkName))
                .build();
        if (query.list().size() > 0) {
            return query.list().get(0);
        } else {
            throw new InvalidParamError(networkName);
        }
    }

    private static MeshConfigFileBean getBean(String networkName, String provisionName) {
        Query<MeshConfigFileBean> query = getDao()
                .queryBuilder()
                .where(Properties.NetworkName.eq(networkName),
                        Properties.ProvisionName.eq(provisionName),
                        Properties.Enable.eq(true))
                .build();
        if (query.list().size() > 0) {
            return query.list().get(0);
        } else {
            // The exception carries only the network name, not the provisioner name.
            throw new InvalidParamError(networkName);
        }
    }

    private static MeshConfigFileBean getBeanWithoutCheck(String networkName, String provisionName) {
        Query<MeshConfigFileBean> query = getDao()
                .queryBuilder()
                .where(Properties.NetworkName.eq(networkName),
                        Properties.ProvisionName.eq(provisionName))
                .build();
        if (query.list().size() > 0) {
            return query.list().get(0);
        } else {
            throw new InvalidParamError(networkName);
        }
    }

    /**
     * 获取当前"networkName"所对应的Mesh配置文件路径
     *
     * @param networkName Mesh名称
     * @return 配置文件路径
     */
    public static String getMeshConfigFilePath(String networkName) {
        return getBean(networkName).getFilePath();
    }

    /**
     * 获取当前"networkName"所对应的Mesh配置文件路径（不检查enable）
     *
     * @param networkName Mesh名称
     * @return 配置文件路径
     */
    public static String getMeshConfigFilePathWithoutCheck(String networkName) {
        return getBeanWithoutCheck(networkName).getFilePath();
    }

    /**
     * 获取当前"networkName""provisionName"所对应的Mesh配置文件路径
     *
     * @param networkName   Mesh名称
     * @param provisionName 配网设备名称
     * @return 配置文件路径
     */
    public static String getMeshConfigFilePath(String networkName, String provisionName) {
        return getBean(networkName, provisionName).getFilePath();
    }

    /**
     * 检查是否存在当前"networkName"的Mesh配置文件
     *
     * @param networkName Mesh名称
     * @return true:存在，false:不存在
     */
    public static boolean existMeshConfig(String networkName) {
        // InvalidParamError means no match, so the result is true only when an enabled row with
        // this name exists.
        try {
            getBean(networkName);
        } catch (InvalidParamError e) {
            return false;
        }

        return true;
    }

    /**
     * 检查是否存在当前"networkName"的Mesh配置文件（不检查enable）
     *
     * @param networkName Mesh名称
     * @return true:存在，false:不存在
     */
    public static boolean existMeshConfigWithoutCheck(String networkName) {
        try {
            getBeanWithoutCheck(networkName);
        } catch (InvalidParamError e) {
            return false;
        }

        return true;
    }

    /**
     * 检查是否存在当前"networkName" "provisionName"的Mesh配置文件
     *
     * @param networkName Mesh名称
     * @param provisionName 配网设备名称
     * @return true:存在，false:不存在
     */
    public static boolean existMeshConfig(String networkName, String provisionName) {
        try {
            getBean(networkName, provisionName);
        } catch (InvalidParamError e) {
            return false;
        }

        return true;
    }

    /**
     * 设置当前Mesh配置文件
     *
     * @param networkName Mesh名称
     * @param path        配置文件路径
     */
    public static void setMeshConfig(String networkName, String path) {
        MeshConfigFileBean bean;
        // An enabled row for the name is updated in place. If the only rows with this name are
        // disabled, getBean fails and a new row is saved beside them: after
        // removeMeshConfigByName("A") and then setMeshConfig("A", p), the table holds two "A"
        // rows, one of them enabled. The new row's provisioner name stays null.
        try {
            bean = getBean(networkName);
            bean.setFilePath(path);
            bean.setEnable(true);
            getDao().update(bean);
        } catch (InvalidParamError e) {
            bean = new MeshConfigFileBean();
            bean.setNetworkName(networkName);
            bean.setFilePath(path);
            bean.setEnable(true);
            getDao().save(bean);
        }
    }

    /**
     * 修改当前Mesh配置文件的名称
     *
     * @param oldNetworkName 原Mesh名称
     * @param newNetworkName 新Mesh名称
     */
    public static void changeMeshConfigNetworkName(String oldNetworkName, String newNetworkName) {
        // Only an enabled row can be renamed; a missing or disabled name throws InvalidParamError
        // and nothing is written.
        MeshConfigFileBean bean = getBean(oldNetworkName);
        bean.setNetworkName(newNetworkName);
        bean.setEnable(true);
        getDao().update(bean);
    }

    /**
     * 将当前所有Mesh配置文件记录的enable设置为false
     */
    public static void removeAllMeshConfig() {
        // Each row is written with its own update; the rows stay in the table and remain visible
        // to the WithoutCheck methods.
        List<MeshConfigFileBean> list = getDao().loadAll();
        for (MeshConfigFileBean value : list) {
            value.setEnable(false);
            getDao().update(value);
        }
    }

    /**
     * 删除并清空当前的所有Mesh配置文件记录
     */
    public static void clearAllMeshConfig() {
        // Unlike removeAllMeshConfig, this deletes the rows, so no lookup finds them afterwards.
        getDao().deleteAll();
    }

    /**
     * 将指定"networkName"的Mesh配置文件记录的enable设置为false
     *
     * @param networkName Mesh名称
     */
    public static void removeMeshConfigByName(String networkName) {
        MeshConfigFileBean bean = getBean(networkName);
        bean.setEnable(false);
        getDao().update(bean);
    }

    /**
     * 删除指定"networkName"的Mesh配置文件记录
     *
     * @param networkName Mesh名称
     */
    public static void clearMeshConfigByName(String networkName) {
        // Deletes only the first enabled match; disabled rows and any further rows with the same
        // name remain.
        MeshConfigFileBean bean = getBean(networkName);
        getDao().delete(bean);
    }
}
