package jp.co.quarenia.android.baasatrakuza.model;

/**
 * Stand-in for the backend SDK's user model: only the access token that the screens pass on.
 */
public class User {

    private String userAccessToken;

    public String getUserAccessToken() {
        return userAccessToken;
    }

    public void setUserAccessToken(String userAccessToken) {
        this.userAccessToken = userAccessToken;
    }
}
