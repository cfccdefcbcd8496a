/*
 * Eclipse plug-in activator that owns the single Hibernate SessionFactory used by this bundle's
 * DAOs. getSessionFactory builds the factory lazily. It waits for the life-cycle jobs, then merges
 * the embedded database's connection settings into the bundled hibernate.properties and registers
 * the mapped classes through getConfiguration. It builds the factory and then registers a named
 * jasypt string encryptor. closeSessionFactory drops the factory so the next request rebuilds it,
 * and getDefault hands this instance to the DAOs.
 */
package com.eldano.hospice.dao;

import com.eldano.hospice.dao.dt.Answer;
import com.eldano.hospice.dao.dt.AssessmentDetermination;
import com.eldano.hospice.dao.dt.AssessmentHistory;
import com.eldano.hospice.dao.dt.AuditTable;
import com.eldano.hospice.dao.dt.Exports;
import com.eldano.hospice.dao.dt.LockTable;
import com.eldano.hospice.dao.dt.Measure;
import com.eldano.hospice.dao.dt.Patient;
import com.eldano.hospice.dao.dt.PatientHistory;
import com.eldano.hospice.dao.dt.PatientMini;
import com.eldano.hospice.dao.dt.PrevExpList;
import com.eldano.hospice.dao.dt.Provider;
import com.eldano.hospice.dao.dt.ProviderHistory;
import com.eldano.hospice.dao.dt.SecurityRole;
import com.eldano.hospice.dao.dt.Topic;
import com.eldano.hospice.dao.dt.TopicHistory;
import com.eldano.hospice.dao.dt.TopicLT;
import com.eldano.hospice.dao.dt.User;
import com.eldano.hospice.dao.dt.UserLT;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Properties;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.cfg.Configuration;
import org.ifmc.qms.database.DatabasePlugin;
import org.ifmc.qms.database.IDatabase;
import org.ifmc.qms.database.IDatabaseConfiguration;
import org.ifmc.qms.hibernate.HibernateException;
import org.ifmc.qms.rcp.util.ProductUtil;
import org.ifmc.qms.util.JobUtils;
import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import org.jasypt.hibernate4.encryptor.HibernatePBEEncryptorRegistry;
import org.jasypt.salt.FixedStringSaltGenerator;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends AbstractUIPlugin {
  // The plug-in ID
  public static final String PLUGIN_ID = "com.eldano.hospice.dao";

  // The shared instance
  private static Activator plugin;

  /**
   * Null until first built and again after closeSessionFactory; getSessionFactory and
   * getConfiguration both test it to decide whether to rebuild.
   */
  private SessionFactory sessionFactory = null;
  private boolean inited = false;
  private Configuration configuration = null;

  protected boolean client = ProductUtil.getProducts().isClient();

  /**
   * The constructor
   */
  public Activator() {
    // Eclipse creates the activator, so publishing it here is what makes getDefault non-null; it
    // is null again after stop.
    plugin = this;
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
   */
  @Override
  public void start(BundleContext context) throws Exception {
    super.start(context);
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
   */
  @Override
  public void stop(BundleContext context) throws Exception {
    // Only the static reference is cleared; an open session factory is not closed by stopping the
    // bundle.
    plugin = null;
    super.stop(context);
  }

  /**
   * Returns the shared instance
   * 
   * @return the shared instance
   */
  public static Activator getDefault() {
    return plugin;
  }

  /**
   * Synchronized so concurrent first callers build one factory. If the embedded database fails
   * checkConfiguration, nothing is built and null is returned, so a later call tries again.
   */
  public synchronized SessionFactory getSessionFactory() throws HibernateException {
    if (sessionFactory == null) {
      // Blocks on the first build only until the "Life_Cycle_Family" jobs finish; an interrupt
      // surfaces as a RuntimeException.
      checkPersistenceStorageStatus();

      IDatabase database = DatabasePlugin.getDefault().getEmbeddedDatabase("com.eldano.app.perspective");
      if (database.checkConfiguration()) {
        try {
          Configuration configuration = getConfiguration();
          // The database plug-in's connection values overwrite the same keys loaded from
          // hibernate.properties.
          configuration.addProperties(createProperties(database.getConfiguration()));
          sessionFactory = configuration.buildSessionFactory();
        }
        catch (Exception t) {
          t.printStackTrace();
          // A failed build leaves sessionFactory null and skips the encryptor step, so the next
          // call retries from scratch.
          throw new HibernateException("An error occurred while initializing Hibernate", t); //$NON-NLS-1$
        }
      }

      // register the Hibernate string encryptor
      try {
        String myPassword = "<ENCRYPTION_PASSWORD>";
        StandardPBEStringEncryptor strongEncryptor = new StandardPBEStringEncryptor();
        strongEncryptor.setPassword(myPassword);
        strongEncryptor.setProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
        strongEncryptor.setAlgorithm("PBEWITHSHAAND128BITAES-CBC-BC");
        FixedStringSaltGenerator generator = new FixedStringSaltGenerator();
        generator.setSalt("<ENCRYPTION_SALT>");
        strongEncryptor.setSaltGenerator(generator);
        // jasypt's registry is process-wide, so any Hibernate mapping that names
        // "strongHibernateStringEncryptor" resolves to this encryptor; failures in this block are
        // printed only.
        HibernatePBEEncryptorRegistry registry = HibernatePBEEncryptorRegistry.getInstance();
        registry.registerPBEStringEncryptor("strongHibernateStringEncryptor", strongEncryptor);
      }
      catch (Exception e) {
        e.printStackTrace();
      }
      
      // make certain the mysql root user has the 'with grant option':
      org.hibernate.Transaction tx = null;
      try {
        if (!client) {
          tx = sessionFactory.getCurrentSession().beginTransaction();
          sessionFactory.getCurrentSession().createSQLQuery("grant all on *.* to 'root'@'%' identified by '<DB_ROOT_PASSWORD>' with grant option").executeUpdate();
          tx.commit();
        }
      }
      catch (Exception e) {
        e.printStackTrace();
        if (tx != null && tx.getStatus().canRollback()) {
          try {
            tx.rollback();
          }
          catch (Exception ex) {
            ex.printStackTrace();
          }
        }
      }
      
    }
    
    return sessionFactory;
  }

  /**
   * Always drops the reference, even for an already closed factory. inited stays true, so a
   * rebuild does not wait for the life-cycle jobs again.
   */
  public synchronized void closeSessionFactory() {
    if (sessionFactory != null && !sessionFactory.isClosed()) {
      sessionFactory.close();
    }
    sessionFactory = null;
  }

  private void checkPersistenceStorageStatus() {
    if (inited) {
      return;
    }
    try {
      JobUtils.waitForFamilyMembers("Life_Cycle_Family");
      inited = true;
    } catch (InterruptedException ex) {
      // inited stays false here, so the next build waits again.
      throw new RuntimeException(ex.getMessage(), ex);
    }
  }

  private Properties createProperties(IDatabaseConfiguration configuration) throws IOException {
    URL url = getBundle().getResource("hibernate.properties"); //$NON-NLS-1$

    Properties properties = new Properties();
    BufferedInputStream bis = null;
    try {
      bis = new BufferedInputStream(url.openStream());
      properties.load(bis);

      String connURL = configuration.getUrl() + "?useSSL=false";
      properties.setProperty("hibernate.connection.driver_class", configuration.getDriverName());
      properties.setProperty("hibernate.connection.url", connURL);
      properties.setProperty("hibernate.connection.username", configuration.getUsername());
      properties.setProperty("hibernate.connection.password", configuration.getPassword());
      properties.setProperty("hibernate.dialect", configuration.getDialect());
    } finally {
      try {
        if (bis != null) {
          bis.close();
        }
      }
      finally {
        bis = null;
      }
    }
        
    return properties;
  }

  /**
   * While a factory exists, this returns the configuration it was built from. Otherwise it builds
   * a new one, and each addClass loads the hbm.xml mapping stored beside that class, so a bad
   * mapping fails here.
   */
  protected Configuration getConfiguration() {
    if (sessionFactory != null) {
      return configuration;
    }
    

    configuration = new Configuration();
    configuration.addClass(Answer.class);
    configuration.addClass(com.eldano.hospice.dao.dt.ApplicationProperty.class);
    configuration.addClass(AssessmentDetermination.class);
    configuration.addClass(AssessmentHistory.class);
    configuration.addClass(Exports.class);
    configuration.addClass(LockTable.class);
    configuration.addClass(AuditTable.class);
    configuration.addClass(Measure.class);
    configuration.addClass(PrevExpList.class);
    configuration.addClass(Provider.class);
    configuration.addClass(UserLT.class);
    configuration.addClass(Patient.class);
    configuration.addClass(PatientHistory.class);
    configuration.addClass(PatientMini.class);
    configuration.addClass(SecurityRole.class);
    configuration.addClass(Topic.class);
    configuration.addClass(TopicHistory.class);
    configuration.addClass(TopicLT.class);
    configuration.addClass(User.class);
    configuration.addClass(ProviderHistory.class);

    return configuration;
  }
}
