/*
 * Immutable page request; getNextPage returns a new object one page on with the same size, so page
 * 0 with size 20 gives page 1 with size 20.
 */
package ru.galvarix.domain.data;

/**
 * Page number (0 is the first page) and page size of a list request.
 */
public class Paging {
    private final int page;
    private final int size;

    public Paging(int page, int size) {
        this.page = page;
        this.size = size;
    }

    public int getPage() {
        return page;
    }

    public int getSize() {
        return size;
    }

    public Paging getNextPage() {
        return new Paging(page + 1, size);
    }
}
