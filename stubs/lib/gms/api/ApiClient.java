// Stand-in for Play services' GoogleApiClient in a renamed package: a type only.
package gms.api;

public interface ApiClient {
}
