/*
 * Wraps a token string as a value: two instances are equal when their tokens are equal, including
 * when both are null, and hashCode is computed from the same token so equal instances hash alike.
 */
package auth;

import com.google.android.gms.common.annotation.KeepForSdk;
import com.google.android.gms.common.internal.Objects;

@KeepForSdk
public class AuthToken {
    private String token;

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof AuthToken)) {
            return false;
        }
        AuthToken otherObj = (AuthToken) obj;
        return Objects.equal(this.token, otherObj.token);
    }

    @KeepForSdk
    public AuthToken(String token) {
        this.token = token;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.token);
    }

    @Override
    public String toString() {
        // Builds the text with the Play services string helper, and the text includes the token
        // value itself.
        return Objects.toStringHelper(this).add("token", this.token).toString();
    }
}
