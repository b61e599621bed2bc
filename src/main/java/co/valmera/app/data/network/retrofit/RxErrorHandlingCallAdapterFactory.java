/*
 * Retrofit call adapter factory that handles only Single return types. It delegates to the stock
 * RxJava 2 adapter and replaces any error the Single emits with a RetrofitException. get returns
 * null for other types, so Retrofit moves on to the next registered factory. convert picks the
 * kind: HttpException becomes an HTTP error built from its body, IOException a network error, and
 * anything else an unexpected one.
 */
package co.valmera.app.data.network.retrofit;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import io.reactivex.Single;
import retrofit2.Call;
import retrofit2.CallAdapter;
import retrofit2.HttpException;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

/** RxJava 2 Single calls whose errors arrive as RetrofitException. */
public final class RxErrorHandlingCallAdapterFactory extends CallAdapter.Factory {

    private final RxJava2CallAdapterFactory original = RxJava2CallAdapterFactory.create();

    @Override
    public CallAdapter<?, ?> get(Type returnType, Annotation[] annotations, Retrofit retrofit) {
        if (getRawType(returnType) != Single.class) {
            return null;
        }
        // The stock factory builds the real adapter for the same Single type; Wrapper only adds
        // the error mapping.
        return new Wrapper<>(original.get(returnType, annotations, retrofit));
    }

    private static final class Wrapper<R> implements CallAdapter<R, Object> {
        private final CallAdapter<R, ?> wrapped;

        Wrapper(CallAdapter<R, ?> wrapped) {
            this.wrapped = wrapped;
        }

        @Override
        public Type responseType() {
            return wrapped.responseType();
        }

        @Override
        public Object adapt(Call<R> call) {
            // Only the error path changes; success values pass through untouched, and each error
            // is converted once before reaching subscribers.
            return ((Single<?>) wrapped.adapt(call)).onErrorResumeNext(t -> Single.error(convert(t)));
        }
    }

    static RetrofitException convert(Throwable throwable) {
        if (throwable instanceof HttpException) {
            HttpException http = (HttpException) throwable;
            // Stays empty when there is no response or error body; httpError then fails to parse
            // it and leaves the message null.
            String body = "";
            try {
                if (http.response() != null && http.response().errorBody() != null) {
                    // string() reads the whole body and closes it, so the body can be read only
                    // once and is consumed here.
                    body = http.response().errorBody().string();
                }
            } catch (IOException ignored) {
                // an unreadable body carries no message
            }
            return RetrofitException.httpError(http.code(), body);
        }
        if (throwable instanceof IOException) {
            return RetrofitException.networkError((IOException) throwable);
        }
        // Anything that is neither an HttpException nor an IOException, such as an
        // IllegalStateException, becomes UNEXPECTED with code 0.
        return RetrofitException.unexpectedError(throwable);
    }
}
