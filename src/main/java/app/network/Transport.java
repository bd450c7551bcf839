/*
 * Empty marker type; Requests.request casts any Transport to ApiManager before posting.
 */
package app.network;

public interface Transport {
}
