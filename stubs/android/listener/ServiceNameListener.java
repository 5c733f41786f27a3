// Stand-in for the vendor web-chat SDK (53KF) that the chat library com/example/weblibrary is built on: no registry
// serves it. Only the members the library calls, written from its call sites. Told the name of the service agent the
// chat page sends.
package listener;

public interface ServiceNameListener {
    void onServiceName(String name);
}
