/*
 * Stand-in for the licence server: it licenses nothing, so every licensed value reads "0" and
 * the user manager's seat-licence check refuses every new user.
 */
package standin;

import com.sysavio.neptune.licensing.ILicenseManager;

import javax.ejb.Stateless;

@Stateless
public class LicenseManager implements ILicenseManager {

    public String getProperty(String name) {
        return "0";
    }
}
