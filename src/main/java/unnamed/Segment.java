package unnamed;

/**
 * where one sub-record's payload starts in a reply, and how long it is
 */
final class Segment
{
    /**
     * Index in the reply where the payload's first byte sits.
     */
    int start;
    /**
     * Payload size in bytes, so start + length is the first index past it.
     */
    int length;
}
