/*
 * getCurrent copies the signed-in client's id from SignIn into a new User, which keeps that id
 * afterwards.
 */
package shared.core.data.user;

import sdk.common.data.app.SignIn;

/**
 * The signed-in user.
 */
public class User {
    private final long id;

    private User(long id) {
        this.id = id;
    }

    public static User getCurrent() {
        return new User(SignIn.get().getCurrentUser().getClientId());
    }

    public long getId() {
        return id;
    }
}
