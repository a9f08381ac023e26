/*
 * Provides the account setup steps: it makes a short random password and stores the user's
 * identity in the configuration service. It also checks a phone number, asks for a verification
 * code, submits that code, registers the user and looks up the location. Each network step starts
 * its own thread and calls HttpServiceClient there. It then posts the callback's onStart and
 * onResult to one main-looper Handler. Because both posts go through the same Handler, onStart
 * always reaches the UI thread before onResult. A null callback is allowed; the request still runs
 * but nothing is reported.
 */
package com.zalrebex.zangi.core.audio;

import android.os.Handler;
import android.os.Looper;

import com.zalrebex.zangi.AppServices;
import com.zalrebex.zangi.core.callback.ServiceResultCallback;
import com.zalrebex.zangi.core.model.user.UserCredentials;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.service.MessageSender;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.StringUtils;

import java.io.IOException;
import java.util.Map;

/**
 * Service that provides authentication support.
 */
public class AuthService implements MessageSender {
    /**
     * Log tag for errors and info written from the worker threads.
     */
    private final String className = AuthService.class.getCanonicalName();
    /**
     * Bound to the main looper, so callbacks run on the UI thread whichever thread called the
     * method.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Holder idiom: INSTANCE is built on the first getInstance call, and JVM class initialisation
     * makes that happen once even across threads.
     */
    private static class SingletonHolder {
        private static final AuthService INSTANCE = new AuthService();
    }

    public static AuthService getInstance() {
        return AuthService.SingletonHolder.INSTANCE;
    }

    @Override
    public String generatePassword() {
        // Six random letters or digits, for example something shaped like "a7K2pQ".
        return StringUtils.randomAlphanumeric(6);
    }

    /**
     * The stored display name is the credentials' user id, not a separate name. The SIP host is
     * always overwritten with a fixed value, and the dummy-user flag is always cleared.
     */
    @Override
    public void saveIdentity(UserCredentials credentials, String phoneNumber, String zip, String country, boolean isGetRealCode) {
        AppServices.getInstance().getConfigurationService().putString("IDENTITY_PHONE_NUMBER.com.beint.zangi.core.c.b", phoneNumber, true);
        AppServices.getInstance().getConfigurationService().putString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", credentials.getUserId(), true);
        AppServices.getInstance().getConfigurationService().putString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", credentials.getUserPassword(), true);
        AppServices.getInstance().getConfigurationService().putString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", credentials.getUserId(), true);
        AppServices.getInstance().getConfigurationService().putString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", zip, true);
        AppServices.getInstance().getConfigurationService().putString("IDENTITY_COUNTRY_NAME.com.beint.zangi.core.c.b", country, true);
        AppServices.getInstance().getConfigurationService().putString("SIP_HOST.com.beint.zangi.core.c.b", "sip2.voiceserver.example", true);
        AppServices.getInstance().getConfigurationService().putBoolean("continue", true);
        AppServices.getInstance().getConfigurationService().putBoolean("IS_DUMMY_USER.com.beint.zangi.core.c.b", false);

        // Only a real code marks the account as registered and past the first login; otherwise
        // both flags keep their earlier values.
        if (isGetRealCode) {
            AppServices.getInstance().getConfigurationService().putBoolean("IS_FROM_FIRST_LOGIN", false, true);
            AppServices.getInstance().getConfigurationService().putBoolean("isRegistred", true, true);
        }

        isEnabled();
    }

    @Override
    public void requestLocation(final ServiceResultCallback callback) {
        // A new thread for each call, so several requests can run at once and their results can
        // arrive in any order.
        Thread task = new Thread(new Runnable() {
           @Override
           public void run() {
               // Posted before the request starts, so the UI sees onStart before any result.
               if(callback != null)
                   mainHandler.post(new Runnable() {
                       @Override
                       public void run() {
                           callback.onStart();
                       }
                   });
               ServiceResult<Map<String, String>> result = null;
               // An IOException is only logged; result stays null and the callback then receives
               // onResult(null).
               try {
                   result = HttpServiceClient.getInstance().getLocation(false);
               } catch (IOException e) {
                   Logger.error(className, e.getMessage());
               }
               if(callback != null) {
                   // A final copy is needed because result is reassigned inside the try, and the
                   // anonymous Runnable can only capture effectively final locals.
                   final ServiceResult<Map<String, String>> finalResult = result;
                   mainHandler.post(new Runnable() {
                       @Override
                       public void run() {
                           callback.onResult(finalResult);
                       }
                   });
               }
           }
        });
        task.start();
    }

    @Override
    public void checkNumber(final String number, final String version, final ServiceResultCallback callback) {
        Thread task = new Thread(new Runnable() {
            @Override
            public void run() {
                if(callback != null)
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onStart();
                        }
                    });
                // Assigned once, so it can be final and captured directly by the Runnable.
                final ServiceResult<String> result = HttpServiceClient.getInstance().checkNumber(number, version, false);
                if(callback != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(result);
                        }
                    });
                }
            }
        });
        task.start();
    }

    @Override
    public void requestVerification(final String number, final String version, final boolean byAudio, final ServiceResultCallback callback) {
        Thread task = new Thread(new Runnable() {
            @Override
            public void run() {
                if(callback != null)
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onStart();
                        }
                    });

                ServiceResult<String> result;
                // byAudio picks the audio request, with the mode "audio", over the default
                // verification request.
                if(byAudio)
                    result = HttpServiceClient.getInstance().getVerifyAudio(number, version, "audio", false);
                else
                    result = HttpServiceClient.getInstance().getVerify(number, version, false);

                Logger.info(className, "verifyByAudio=" + byAudio);

                if(callback != null) {
                    final ServiceResult<String> finalResult = result;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(finalResult);
                        }
                    });
                }
            }
        });
        task.start();
    }

    @Override
    public void verify(final String code, final String number, final Boolean verifyByCall, final ServiceResultCallback callback) {
        // Delegates with an empty sms value, so both overloads share one code path.
        verify(code, "", number, verifyByCall, callback);
    }

    @Override
    public void verify(final String code, final String sms, final String number, final Boolean verifyByCall, final ServiceResultCallback callback) {
        Thread task = new Thread(new Runnable() {
            @Override
            public void run() {
                if(callback != null)
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onStart();
                        }
                    });
                ServiceResult<String> result;
                // verifyByCall is a Boolean unboxed here; a null value throws NullPointerException
                // on the worker thread and no onResult is posted.
                if(verifyByCall) {
                    result = HttpServiceClient.getInstance().setVerifyCall(code, sms, number, false);
                } else {
                    result = HttpServiceClient.getInstance().setVerify(code, sms, number, false);
                }
                if(callback != null) {
                    final ServiceResult<String> finalResult = result;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(finalResult);
                        }
                    });
                }
            }
        });
        task.start();
    }

    @Override
    public void registerUser(final String code, final String number, final ServiceResultCallback callback) {
        Thread task = new Thread(new Runnable() {
            @Override
            public void run() {
                if(callback != null)
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onStart();
                        }
                    });
                // Sends a fixed client version string with the code and number; the wildcard type
                // passes the body through to the callback untouched.
                final ServiceResult<?> result = HttpServiceClient.getInstance().register(code, number, "4.3.5");

                if(callback != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(result);
                        }
                    });
                }
            }
        });
        task.start();
    }

    @Override
    public boolean isConnected() {
        // Returns true without checking any network state.
        return true;
    }

    public boolean isEnabled() {
        return true;
    }
}
