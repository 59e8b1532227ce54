package android.support.v4.app;

/**
 * The app's JobIntentService. It lives in the support package because dequeueWork is package
 * private there: a work item the system has already finished makes the framework throw a
 * SecurityException while dequeuing, which here ends the work instead of crashing the app.
 */
public abstract class MyJobIntentService extends JobIntentService {

    @Override
    GenericWorkItem dequeueWork() {
        try {
            return super.dequeueWork();
        } catch (SecurityException e) {
            return null;
        }
    }
}
