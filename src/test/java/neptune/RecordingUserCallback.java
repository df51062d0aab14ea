/*
 * Records one line per user action, such as "create ada", in a static list that tests clear, act
 * on and then compare in order.
 */
package neptune;

import com.sysavio.neptune.realm.persist.User;
import com.sysavio.neptune.usermgmt.service.IUserActionCallback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A user action callback as an application would plug in: records the calls. */
public class RecordingUserCallback implements IUserActionCallback {

    /**
     * A copy-on-write list, so callbacks on container threads and reads by tests do not conflict;
     * every test shares it, so each must clear it before acting.
     */
    static final List<String> calls = new CopyOnWriteArrayList<String>();

    public void onCreate(User user) {
        calls.add("create " + user.getUserName());
    }

    public void onUpdate(User user) {
        calls.add("update " + user.getUserName());
    }

    public void onBeforeDelete(User user) {
        calls.add("beforeDelete " + user.getUserName());
    }

    public void onDelete(User user) {
        calls.add("delete " + user.getUserName());
    }
}
