// Stand-in for the host platform's common filter column, written from this project's calls.
package kd.bos.filter;

public class CommonFilterColumn extends FilterColumn {

    private boolean mustInput;

    public CommonFilterColumn(String fieldName) {
        super(fieldName);
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
