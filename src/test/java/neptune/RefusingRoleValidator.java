package neptune;

import com.sysavio.neptune.realm.persist.Role;
import com.sysavio.neptune.rolemgmt.service.IRoleValidityService;
import com.sysavio.neptune.rolemgmt.service.RoleValidationException;

/** A role validator as an application would plug in: refuses roles described "refuse". */
public class RefusingRoleValidator implements IRoleValidityService {

    public void validate(Role role) throws RoleValidationException {
        if ("refuse".equals(role.getDescription())) {
            throw new RoleValidationException("Refused by the application.");
        }
    }
}
