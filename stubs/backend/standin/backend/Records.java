// Part of the stand-in backend (see StandInBackend): customer enrollments, documents, devices and records.
package standin.backend;

final class Records {
    private final Store store;

    Records(Store store) throws Exception {
        this.store = store;
    }

    Reply handle(CompanyApi.Call call) throws Exception {
        throw Reply.fail(404, "NOT_FOUND");
    }
}
