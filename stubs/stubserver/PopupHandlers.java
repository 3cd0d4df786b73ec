// Stand-in for the service's server (part): 5901, a reporter's consent to move under a new admin
// (PopupActivity, MODE AGREECHILD).
package stubserver;

final class PopupHandlers {
    private PopupHandlers() {}

    static void install(StubServer s) {
        s.register(5901, PopupHandlers::agreeChild);
    }

    /**
     * 5901. Body: child MIN long 65, admin id 73(50). Result at 50: 1 when the admin id is an
     * account, which then monitors that MIN (its 1001 ChildMin); 2 otherwise.
     */
    static byte[] agreeChild(Request r, Store s) {
        Store.Account admin = s.byId(r.text(73, 50));
        if (admin != null) admin.childMin = Long.toString(r.i64(65));
        return r.result(admin == null ? 2 : 1);
    }
}
