// Part of the stand-in backend (see StandInBackend): payment plans, sales, customer accounts and payments.
package standin.backend;

final class Finance {
    private final Store store;

    Finance(Store store) throws Exception {
        this.store = store;
    }

    Reply handle(CompanyApi.Call call) throws Exception {
        throw Reply.fail(404, "NOT_FOUND");
    }
}
