/*
 * Gives one session its own KeyValueBeanDao and MeshConfigFileBeanDao, built from the DaoConfig
 * map that DaoMaster's constructor filled. Each config is copied, given the requested identity
 * scope, turned into a DAO and registered by entity class. The getters then hand out those same
 * two instances for the life of the session.
 */
package com.evbenia.meshenginelib.db;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import com.evbenia.meshenginelib.db.bean.KeyValueBean;
import com.evbenia.meshenginelib.db.bean.MeshConfigFileBean;

/**
 * The DAOs of one session, each with its identity scope. In the form greenDAO's generator writes
 * (its Gradle plugin is not part of this build).
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig keyValueBeanDaoConfig;
    private final DaoConfig meshConfigFileBeanDaoConfig;

    private final KeyValueBeanDao keyValueBeanDao;
    private final MeshConfigFileBeanDao meshConfigFileBeanDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // The map must hold both DAO classes, or get returns null and clone throws. Cloning lets
        // initIdentityScope set the scope on this session's copy and not on the entry DaoMaster
        // keeps for later sessions.
        keyValueBeanDaoConfig = daoConfigMap.get(KeyValueBeanDao.class).clone();
        keyValueBeanDaoConfig.initIdentityScope(type);

        meshConfigFileBeanDaoConfig = daoConfigMap.get(MeshConfigFileBeanDao.class).clone();
        meshConfigFileBeanDaoConfig.initIdentityScope(type);

        keyValueBeanDao = new KeyValueBeanDao(keyValueBeanDaoConfig, this);
        meshConfigFileBeanDao = new MeshConfigFileBeanDao(meshConfigFileBeanDaoConfig, this);

        // Registering by entity class lets the generic AbstractDaoSession calls, such as
        // insert(entity), find the right DAO.
        registerDao(KeyValueBean.class, keyValueBeanDao);
        registerDao(MeshConfigFileBean.class, meshConfigFileBeanDao);
    }

    public KeyValueBeanDao getKeyValueBeanDao() {
        return keyValueBeanDao;
    }

    public MeshConfigFileBeanDao getMeshConfigFileBeanDao() {
        return meshConfigFileBeanDao;
    }

}
