package com.evbenia.meshenginelib.db.bean;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Generated;
import org.greenrobot.greendao.annotation.Id;
import org.greenrobot.greendao.annotation.Property;

@Entity(nameInDb = "mesh_config_file_table")
public class MeshConfigFileBean {
    @Id(autoincrement = true)
    private Long id;

    @Property(nameInDb = "network_name")
    String networkName;

    @Property(nameInDb = "provision_name")
    String provisionName;

    @Property(nameInDb = "file_path")
    String filePath;

    @Property(nameInDb = "enable")
    Boolean enable = true;

    @Generated(hash = 543599628)
    public MeshConfigFileBean(Long id, String networkName, String provisionName,
            String filePath, Boolean enable) {
        this.id = id;
        this.networkName = networkName;
        this.provisionName = provisionName;
        this.filePath = filePath;
        this.enable = enable;
    }

    @Generated(hash = 925748831)
    public MeshConfigFileBean() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNetworkName() {
        return this.networkName;
    }

    public void setNetworkName(String networkName) {
        this.networkName = networkName;
    }

    public String getProvisionName() {
        return this.provisionName;
    }

    public void setProvisionName(String provisionName) {
        this.provisionName = provisionName;
    }

    public String getFilePath() {
        return this.filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public Boolean getEnable() {
        return this.enable;
    }

    public void setEnable(Boolean enable) {
        this.enable = enable;
    }
}
