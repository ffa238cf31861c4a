package unnamed;

public final class FrameSequence {
    public short[][] rows;
    public String[] labels;
    byte state;
    byte endRow;

    public FrameSequence() {
        this.rows = null;
        this.labels = null;
        this.state = 0;
        this.endRow = -1;
    }

    /**
     * endRow is one past the first row whose first value is -100, or stays -1 if no row has it.
     * endRow is a byte, so only the first 127 rows are searched.
     */
    public final void locateEnd() {
        this.state = 0;
        for (int b = 0; b < this.rows.length && b < 127; ++b) {
            if (this.rows[b][0] == -100) {
                this.endRow = (byte) (b + 1);
                return;
            }
        }
    }
}
