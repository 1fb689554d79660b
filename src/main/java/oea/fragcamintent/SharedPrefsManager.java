/*
 * Stores login credentials, a pending error message and a returned image path in one private
 * SharedPreferences file, reached through a lazily created singleton. Each setter puts one string
 * through a single shared editor and commits it at once. Each getter reads the value back with a
 * fixed default, so the helper checks (is an error pending, are credentials present) come down to
 * comparing stored values against those defaults.
 */
package oea.fragcamintent;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefsManager {

    /**
     * Created on the first getInstance call and reused after that, so the preferences are bound
     * through the Context of that first call and later ctx arguments are ignored.
     */
    private static SharedPrefsManager ref;
    public static final String sharedPreferences = "SharedPrefs";
    public static final String authToken = "authKey";
    public static final String errorMessage = "errorKey";
    public static final String userEmail = "emailKey";
    public static final String gcReturnedImage = "gcReturnedImage";

    private final String errorDefault = "";
    private final String gcReturnedDefault = "";
    private final String authDefault = "0";
    private final String emailDefault = "none";

    SharedPreferences sharedpreferences;
    SharedPreferences.Editor prefEditor;


    // constructor
    private SharedPrefsManager(Context ctx) {
        // get the preferences from the shared instance
        sharedpreferences = ctx.getSharedPreferences(sharedPreferences, Context.MODE_PRIVATE);
        // One editor is created here and shared by every setter; each setter commits right after
        // its put, so no write waits on a later call.
        prefEditor = sharedpreferences.edit();
    }


    // singleton call
    public static SharedPrefsManager getInstance(Context ctx) {
        // maintain singleton instance
        if (ref == null) { ref = new SharedPrefsManager(ctx); }
        return ref;
    }



    // setter functions to update SharedPreferences
    public void setAuthToken(String strToken) {
        prefEditor.putString(authToken, strToken);
        // commit() writes to disk synchronously on the calling thread, before the setter returns.
        prefEditor.commit();
    }
    public void setUserEmail(String strEmail) {
        prefEditor.putString(userEmail, strEmail);
        prefEditor.commit();
    }
    public void setErrorMessage(String strErrorMsg) {
        prefEditor.putString(errorMessage, strErrorMsg);
        prefEditor.commit();
    }
    public void setGCReturnedImage(String path) {
        prefEditor.putString(gcReturnedImage, path);
        prefEditor.commit();
    }


    // getter functions to read stored values
    public String getAuthToken() {
        return sharedpreferences.getString(authToken,authDefault);
    }
    public String getUserEmail() {
        return sharedpreferences.getString(userEmail,"0");
    }
    public String getErrorMessage() {
        return sharedpreferences.getString(errorMessage,errorDefault);
    }



    public boolean checkErrorMessages() {
        // An empty string is both the read default and what removeErrorMessage stores, so a
        // message that was never set and one that was cleared both read as no error.
        return (!"".equals(getErrorMessage()));
    }

    public void removeErrorMessage() {
        setErrorMessage("");
    }

    public boolean hasAuthCreds() {
        // Credentials count as present only when the email is not "none" and the token is not "0";
        // resetUserCreds writes exactly those two values, so this returns false right after a
        // reset.
        return (!emailDefault.equals(getUserEmail()) && !authDefault.equals(getAuthToken()));
    }

    public String getGCReturnedImage() { return sharedpreferences.getString(gcReturnedImage, gcReturnedDefault); }

    public void resetUserCreds() {
        setUserEmail(emailDefault);
        setAuthToken(authDefault);
    }

}
