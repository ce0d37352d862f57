/*
 * Wraps one ApiService, built once by ApiFactory, behind methods that add the account identifier
 * and, for routes and sign-out, the play token. Callback methods go through send, which subscribes
 * at once and keeps the Subscription in a shared CompositeSubscription until registerEventTypes
 * clears it. Observable methods only apply onMain and leave subscribing to the caller. Both paths
 * run the request on the io scheduler and deliver results on the main thread. Country and state
 * lists are also written into a content provider before the caller sees them.
 */
package com.welleren.android.client3.session;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;

import com.welleren.android.client3.app.App;
import com.welleren.android.client3.db.content_provider.DataContentProvider;
import com.welleren.android.client3.rest.api.ApiFactory;
import com.welleren.android.client3.rest.api.ApiService;
import com.welleren.android.client3.rest.model.AccountType;
import com.welleren.android.client3.rest.model.SignInRequest;
import com.welleren.android.client3.rest.model.SignInResponse;
import com.welleren.android.client3.rest.model.SignUpAllowedResponse;
import com.welleren.android.client3.rest.model.request_bodies.AddFavoriteChannelRequestBody;
import com.welleren.android.client3.rest.model.request_bodies.ChangePasswordRequestBody;
import com.welleren.android.client3.rest.model.request_bodies.ChangeUserInfoRequestBody;
import com.welleren.android.client3.rest.model.request_bodies.ChannelPlayNotAllowed;
import com.welleren.android.client3.rest.model.request_bodies.ChannelPlayStartedRequestBody;
import com.welleren.android.client3.rest.model.request_bodies.ChannelPlayStoppedRequestBody;
import com.welleren.android.client3.rest.model.request_bodies.ChannelViewSec;
import com.welleren.android.client3.rest.model.request_bodies.ClearAllUserSession;
import com.welleren.android.client3.rest.model.request_bodies.ContactUsRequestBody;
import com.welleren.android.client3.rest.model.request_bodies.CreditCardRequestBody;
import com.welleren.android.client3.rest.model.request_bodies.EpgRefreshedRequestBody;
import com.welleren.android.client3.rest.model.request_bodies.FavouriteChannelRequestBody;
import com.welleren.android.client3.rest.model.request_bodies.FilterAddRemovedRequestBody;
import com.welleren.android.client3.rest.model.request_bodies.FilterClearedRequestBody;
import com.welleren.android.client3.rest.model.request_bodies.LanguageChangedRequestBody;
import com.welleren.android.client3.rest.model.request_bodies.ProcessInAppPurchase;
import com.welleren.android.client3.rest.model.request_bodies.RemoveFavoriteChannelRequestBody;
import com.welleren.android.client3.rest.model.request_bodies.ResetUserSession;
import com.welleren.android.client3.rest.model.request_bodies.SubscriptionUpgradeBody;
import com.welleren.android.client3.rest.model.request_bodies.UserPreferencesLanguageRequestBody;
import com.welleren.android.client3.rest.model.response_bodies.InAppPlan;
import com.welleren.android.client3.rest.model.response_bodies.NameCodePairResponseBody;
import com.welleren.android.client3.rest.model.response_bodies.RefreshTokenResponse;
import com.welleren.android.client3.rest.model.response_bodies.RouteResponseBody;
import com.welleren.android.client3.rest.model.response_bodies.UserPreferencesResponseBody;
import com.welleren.android.client3.rest.model.response_bodies.VODposition;
import com.welleren.android.client3.rest.model.response_bodies.VodResponse;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;
import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * The layer between the screens and ApiService. Calls that need the account add its bearer token
 * (and the play token where the endpoint takes one). A call given a callback is sent at once and
 * answers on the main thread; a call returning an Observable is sent when it is subscribed, also
 * answering on the main thread.
 */
public class UserRepository {

    /** A callback with rx Observer's shape: onNext, onError, onCompleted. */
    public interface ResponseCallback<T> extends Observer<T> {
    }

    private final ApiConfig config;
    private final EventBus bus;
    private final ApiService service;
    private final List<Observer<?>> listeners = new ArrayList<>();
    /**
     * Holds the subscriptions made by send. clear() unsubscribes them all but leaves the composite
     * usable, so send keeps working after registerEventTypes.
     */
    private final CompositeSubscription pending = new CompositeSubscription();

    public UserRepository(ApiConfig config, EventBus bus) {
        this.config = config;
        this.bus = bus;
        // Created once here and shared by every call, including callers of getService.
        this.service = ApiFactory.createAppApi();
    }

    public ApiService getService() {
        // Calls made straight on this service skip onMain and pending, so registerEventTypes
        // cannot cut them off.
        return service;
    }

    private static String bearer() {
        // Request methods call this at the moment they run, not when their Observable is
        // subscribed. An Observable built before the identifier changes still carries the old
        // value.
        return App.getUserIdentifier();
    }

    private static <T> Observable<T> onMain(Observable<T> observable) {
        // subscribeOn moves the subscription, and with it the request, onto the io scheduler.
        // observeOn hands each result and error to the main thread, so anything chained after this
        // also runs there.
        return observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    private <T> void send(Observable<T> observable, Observer<? super T> callback) {
        // Subscribes at once, so the request starts even if the caller keeps nothing. The
        // Subscription goes into pending so registerEventTypes can stop the callback from being
        // called later.
        pending.add(onMain(observable).subscribe(callback));
    }

    /** Drops the callbacks still waiting for an answer (the screen that asked is finishing). */
    public void registerEventTypes() {
        // After this, callbacks of earlier send calls receive nothing more. Later send calls are
        // tracked as before.
        pending.clear();
    }

    /** Forgets the listeners registered for auth errors; a new channel refresh starts clean. */
    public void reset() {
        listeners.clear();
    }

    public void removeListener(Observer<?> listener) {
        // List.remove drops the first entry equal to the listener and does nothing when none
        // matches.
        listeners.remove(listener);
    }

    public Observable<SignInResponse> signIn(SignInRequest request) {
        // Sent without the account identifier, unlike the account calls further down.
        return onMain(service.signIn(request));
    }

    public void checkSignUpAllowed(String email, AccountType type, Observer<? super SignUpAllowedResponse> callback) {
        // The account type is sent as type.name(), the constant's declared name, so renaming a
        // constant changes what the server receives. A null type throws NullPointerException here,
        // before anything is sent.
        send(service.isSignUpAllowed2(email, type.name()), callback);
    }

    public Observable<Object> sendContactUs(ContactUsRequestBody body) {
        return onMain(service.contactUs(body));
    }

    public Observable<RefreshTokenResponse> changePassword(ChangePasswordRequestBody body) {
        // The reply carries a new token, and this method does not store it.
        return onMain(service.changePassword(bearer(), body));
    }

    public Observable<Object> changeUserInfo(ChangeUserInfoRequestBody body) {
        return onMain(service.changeUserInfo(bearer(), body));
    }

    public Observable<Object> changeCreditCard(CreditCardRequestBody body) {
        return onMain(service.changeCreditCard(bearer(), body));
    }

    public Observable<Object> upgradeSubscription(CreditCardRequestBody body) {
        // Sends the same body type as changeCreditCard, to a different endpoint.
        return onMain(service.upgradeSubscription(bearer(), body));
    }

    public Observable<RefreshTokenResponse> clearUserSessions2(ClearAllUserSession body) {
        return onMain(service.clearUserSessions(bearer(), body));
    }

    public void getPreferences(Observer<? super UserPreferencesResponseBody> callback) {
        send(service.getUserPreferences(bearer()), callback);
    }

    public void updatePreferences(UserPreferencesLanguageRequestBody body, Observer<? super Object> callback) {
        send(service.updateUserPreferences(bearer(), body), callback);
    }

    public void addFavoriteChannel(String channelId, Observer<? super Void> callback) {
        // Long.valueOf runs here on the caller's thread, before any request exists. An id such as
        // "42" is sent as 42, while a non-numeric or null id throws NumberFormatException to the
        // caller instead of reaching the callback.
        send(service.addFavoriteChannel(bearer(), new AddFavoriteChannelRequestBody(Long.valueOf(channelId))), callback);
    }

    public void removeFavoriteChannel(String channelId, Observer<? super Void> callback) {
        // Parses the id the same way through parseLong, with the same NumberFormatException for a
        // bad id.
        send(service.removeFavoriteChannel(bearer(), new RemoveFavoriteChannelRequestBody(Long.parseLong(channelId))), callback);
    }

    public Observable<List<VodResponse>> getVod2() {
        return onMain(service.getVod(bearer()));
    }

    public Observable<List<VODposition>> getVodPositions() {
        return onMain(service.getVodposition(bearer()));
    }

    public Observable<RouteResponseBody> getChannelRoutes(String channelId, String channelType) {
        // The identifier and App's play token are both read now. An Observable kept and subscribed
        // later still sends these values.
        return onMain(service.getChannelUrl(bearer(), channelId, App.getInstance().getPlayToken(), channelType));
    }

    public Observable<RouteResponseBody> getVodRoutes(String vodId, String mediaId, String mediaFile) {
        // Here the play token goes last, after the VOD and media ids; in getChannelRoutes the
        // channel type follows it.
        return onMain(service.getVodChannelUrl(bearer(), vodId, mediaId, mediaFile, App.getInstance().getPlayToken()));
    }

    public Observable<ChannelViewSec> updateChannelViewed(ChannelViewSec body) {
        return onMain(service.updateChannelViewedSec(bearer(), body));
    }

    public Observable<List<NameCodePairResponseBody>> requestCountries(Context context) {
        // doOnNext sits before onMain's observeOn, so the list is written to the provider before
        // the main thread sees it. A failed write reaches the subscriber's onError instead of
        // onNext.
        return onMain(service.getCountriesList().doOnNext(keepIn(context, DataContentProvider.countriesUri)));
    }

    public Observable<List<NameCodePairResponseBody>> requestStates(Context context) {
        return onMain(service.getUsStatesList().doOnNext(keepIn(context, DataContentProvider.statesUri)));
    }

    /** Replaces the rows at uri with the list, where the screens' cursor loaders read countries and states. */
    private static Action1<List<NameCodePairResponseBody>> keepIn(final Context context, final Uri uri) {
        return new Action1<List<NameCodePairResponseBody>>() {
            @Override
            public void call(List<NameCodePairResponseBody> pairs) {
                // The delete, built with no selection, comes first so that the inserts replace
                // what was there. With an empty list, only the delete runs.
                ArrayList<ContentProviderOperation> ops = new ArrayList<>();
                ops.add(ContentProviderOperation.newDelete(uri).build());
                for (NameCodePairResponseBody pair : pairs) {
                    // Rows are inserted in the reply's order, each with name and code taken from
                    // the pair.
                    ops.add(ContentProviderOperation.newInsert(uri).withValue("name", pair.getName()).withValue("code", pair.getCode()).build());
                }
                try {
                    // Every operation goes in one applyBatch call to the provider named by the
                    // uri's authority.
                    context.getContentResolver().applyBatch(uri.getAuthority(), ops);
                } catch (RemoteException | OperationApplicationException e) {
                    // Wrapping the checked exception lets it leave call(), and rx then routes it
                    // to the subscriber's onError.
                    throw new IllegalStateException(e);
                }
            }
        };
    }

    public Observable<List<InAppPlan>> getInAppPlans() {
        // The platform is sent as the fixed string ANDROID, along with the identifier.
        return onMain(service.getInAppPlans(bearer(), "ANDROID"));
    }

    public Observable<ProcessInAppPurchase> processInAppPurchase(ProcessInAppPurchase body) {
        return onMain(service.processInAppPurchase(bearer(), body));
    }

    /** Signs out this session on the server with its play token. */
    public void logout(Observer<? super Object> callback) {
        // The play token is read when logout is called and sent in a ResetUserSession body. The
        // stored account is not touched here.
        send(service.signOut(bearer(), new ResetUserSession(App.getInstance().getPlayToken())), callback);
    }

    public void sendApplicationStarted(Observer<? super Void> callback) {
        // From here down, each call sends only its body, with no account identifier added by this
        // class, and all go through send.
        send(service.sendAnalyticsApplicationStarted(), callback);
    }

    public void sendAnalyticsEvent(ChannelPlayStartedRequestBody body, Observer<? super Void> callback) {
        // sendAnalyticsEvent is overloaded, and the body's static type picks the endpoint.
        send(service.sendAnalyticsChannelPlayStarted(body), callback);
    }

    public void sendAnalyticsEvent(ChannelPlayStoppedRequestBody body, Observer<? super Void> callback) {
        send(service.sendAnalyticsChannelPlayStopped(body), callback);
    }

    public void sendAnalyticsEvent(ChannelPlayNotAllowed body, Observer<? super Void> callback) {
        send(service.sendAnalyticsChannelPlayNotAllowed(body), callback);
    }

    public void sendFavouriteAdded(FavouriteChannelRequestBody body, Observer<? super Void> callback) {
        send(service.sendAnalyticsAddedFavourite(body), callback);
    }

    public void sendEpgRefreshed(EpgRefreshedRequestBody body, Observer<? super Void> callback) {
        send(service.sendAnalyticsEpgRefreshed(body), callback);
    }

    public void sendLanguageChanged(LanguageChangedRequestBody body, Observer<? super Void> callback) {
        send(service.sendAnalyticsLanguageChanged(body), callback);
    }

    public void trackFilterAdded(FilterAddRemovedRequestBody body, Observer<? super Void> callback) {
        send(service.sendAnalyticsFilterAdded(body), callback);
    }

    public void trackFilterRemoved(FilterAddRemovedRequestBody body, Observer<? super Void> callback) {
        send(service.sendAnalyticsFilterRemoved(body), callback);
    }

    public void trackFilterCleared(FilterClearedRequestBody body, Observer<? super Void> callback) {
        send(service.sendAnalyticsFilterCleared(body), callback);
    }

    public void trackSubscriptionUpgrade(SubscriptionUpgradeBody body, Observer<? super Void> callback) {
        // The body goes to sendAnalyticsUpgradeFailed.
        send(service.sendAnalyticsUpgradeFailed(body), callback);
    }
}
