/*
 * Stand-in for the external account directory: an external-mode UserConfigurationFactory that
 * reads the accounts from the properties file named by the system property
 * standin.directory.file, one account a line: externalKey=firstName,lastName,active.
 * Plugged in by the system property com.sysavio.neptune.usermgmt.external.UserConfigurationFactory.
 */
package standin;

import com.sysavio.neptune.realm.persist.User;
import com.sysavio.neptune.realm.persist.UserConfigurationMode;
import com.sysavio.neptune.usermgmt.external.UserConfigurationFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class DirectoryUserConfigurationFactory extends UserConfigurationFactory {

    @Override
    public UserConfigurationMode getUserConfigurationMode() {
        return UserConfigurationMode.External;
    }

    @Override
    public User getExternalUser(String externalKey) {
        Properties accounts = new Properties();
        try (InputStream in = new FileInputStream(System.getProperty("standin.directory.file"))) {
            accounts.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the account directory", e);
        }
        String account = accounts.getProperty(externalKey);
        if (account == null) {
            return null;
        }
        String[] values = account.split(",", -1);
        User user = new User();
        user.setFirstName(values[0].trim());
        user.setLastName(values[1].trim());
        user.setActive(Boolean.parseBoolean(values[2].trim()));
        return user;
    }
}
