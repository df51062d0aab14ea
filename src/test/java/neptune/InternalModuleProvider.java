package neptune;

import com.sysavio.neptune.authorization.entity.IModule;
import com.sysavio.neptune.authorization.service.IModuleProvider;

import java.util.Arrays;
import java.util.Collection;

/** A module provider as an application would plug in, found by ServiceLoader. */
public class InternalModuleProvider implements IModuleProvider {

    public Collection<IModule> getModules() {
        return Arrays.asList(Container.module("INTERNAL", "use"), Container.module("in valid", "use"));
    }
}
