// Stand-in for pusher-platform's subscription handle (the chat service is gone).
package elements;

public interface Subscription {

    void unsubscribe();
}
