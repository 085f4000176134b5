package com.belravan.afd;

/**
 * Orders chunks by address alone. Two chunks with the same address compare equal whatever their
 * copies.
 */
class PatternChunk implements Comparable {
    long address;
    int copies;

    public PatternChunk(long address, int copies) {
        this.address = address;
        this.copies = copies;
    }

    public int compareAddress(long otherAddress) {
        // Compared as unsigned, so addresses order as their fields read, the top field (0 to 4095)
        // the most significant.
        return Long.compare(address + Long.MIN_VALUE, otherAddress + Long.MIN_VALUE);
    }

    public int compareChunk(PatternChunk chunk) {
        return compareAddress(chunk.address);
    }

    /**
     * Offset = sections apart * block size + books apart * row stride + pages apart. It is
     * negative when pageAddress comes first.
     */
    public long offsetFrom(long pageAddress) {
        if (PageAddress.segmentIdOf(pageAddress) != PageAddress.segmentIdOf(address))
            throw new UnsupportedOperationException("page has to be in the same segment as the pattern chunk");

        return (PageAddress.getSectionNumber(pageAddress) - PageAddress.getSectionNumber(address))
                * PageAddress.getBlockSize(address)
                + (PageAddress.getBookNumber(pageAddress) - PageAddress.getBookNumber(address)) * PageAddress.getRowStride(address)
                + (PageAddress.getPageNumber(pageAddress) - PageAddress.getPageNumber(address));
    }

    /**
     * The page address that lies the given offset after this chunk's address; the inverse of
     * offsetFrom.
     */
    public long addressAt(long offset) {
        long blockSize = PageAddress.getBlockSize(address);
        int stride = PageAddress.getRowStride(address);
        long pos = PageAddress.getSectionNumber(address) * blockSize
                + PageAddress.getBookNumber(address) * stride + PageAddress.getPageNumber(address) + offset;
        return (address & ~0xFFFFFFFFFFL) | ((pos / blockSize) << 24) | (((pos % blockSize) / stride) << 12)
                | (pos % stride);
    }

    public int compareTo(Object o) {
        return compareChunk((PatternChunk) o);
    }
}
