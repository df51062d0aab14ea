package com.sysavio.neptune.licensing;

import javax.ejb.Local;

/**
 * The licence server's side: the licensed values of the installation.
 */
@Local
public interface ILicenseManager {

    /**
     * @param name The name of a licensed value, such as "seatLicense".
     * @return The licensed value.
     */
    String getProperty(String name);
}
