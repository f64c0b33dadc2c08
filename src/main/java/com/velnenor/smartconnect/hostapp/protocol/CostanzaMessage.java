package com.velnenor.smartconnect.hostapp.protocol;

/**
 * Base for all protocol messages. It holds a type code that each subclass sets, a message id, and
 * a packed form that is built once and cached.
 */
public abstract class CostanzaMessage {
    protected int type;
    private int messageId;

    /**
     * Holds the cached result of Proto.pack. It is null until the first getPacked call and again
     * after clearCachedPack.
     */
    private byte[][] bufferedPack;

    /**
     * Creates a new CostanzaMessage
     *
     * @param newMessageId
     *            Message id
     */
    public CostanzaMessage(int newMessageId) {
        messageId = newMessageId;
    }

    /**
     * Get the message type
     *
     * @return The message type
     */
    public int getType() {
        return type;
    }

    /**
     * Get the message id
     *
     * @return The message id
     */
    public int getMessageId() {
        return messageId;
    }

    /**
     * Overwrite the message id.
     *
     * @param msgId
     *            The new message id.
     */
    public void setMessageId(int msgId) {
        // Does not reset the cached pack, so call clearCachedPack if the packed bytes must reflect
        // the new id.
        messageId = msgId;
    }

    /**
     * Get the packed message as an array of byte arrays. The CostanzaMessage will pack itself on
     * the first call to this method. Subsequent calls will return the same result.
     *
     * @param proto
     *            The Proto instance to use for packing.
     * @return A byte array of byte arrays.
     */
    public byte[][] getPacked(Proto proto) {
        // Packs only on the first call, and later calls ignore the Proto passed in. A setter used
        // afterwards leaves the cached bytes stale until clearCachedPack is called.
        if (bufferedPack == null) {
            bufferedPack = proto.pack(this);
        }
        return bufferedPack;
    }

    /**
     * Clear the cached byte data.
     */
    public void clearCachedPack() {
        bufferedPack = null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getClass().getSimpleName());
        sb.append(" [");
        toString(sb);
        sb.append("]");
        return sb.toString();
    }

    /**
     * Append an integer property that should be formatted as hexadecimal.
     *
     * @param sb
     *            The string builder.
     * @param propertyName
     *            The property name.
     * @param value
     *            The hexadecimal value.
     */
    protected void appendHexProperty(StringBuilder sb, String propertyName, Object value) {
        // Pads to at least eight hex digits, so 255 prints as 0x000000ff.
        appendProperty(sb, propertyName, value, "0x%08x");
    }

    /**
     * Append a property.
     *
     * @param sb
     *            The string builder.
     * @param propertyName
     *            The property name.
     * @param value
     *            The property value.
     */
    protected void appendProperty(StringBuilder sb, String propertyName, Object value) {
        appendProperty(sb, propertyName, value, null);
    }

    /**
     * Appends a property.
     *
     * @param sb
     *            The string builder.
     * @param propertyName
     *            The property name.
     * @param value
     *            The property value.
     * @param format
     *            Format string as supported by java.util.Formatter.
     */
    protected void appendProperty(StringBuilder sb, String propertyName, Object value,
            String format) {
        // Skips the separator right after the opening bracket. This gives Foo [msgId=1 type=9]
        // with no leading space.
        if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '[') {
            sb.append(' ');
        }
        sb.append(propertyName);
        sb.append('=');
        // With no format, the value is appended as with String.valueOf, so a null value prints as
        // null.
        sb.append(format != null ? String.format(format, value) : value);
    }

    /**
     * Append message specific information to the provided string builder. Subclasses of
     * CostanzaMessage should append to the default implementation. Follow the pattern to include
     * information from sub classes and super classes:
     *
     * <code>
     * @Override
     * public void toString(StringBuilder sb) {
     *     super.toString(sb);
     *     appendProperty(sb, "foo", foo);
     * }
     * </code>
     *
     * @param sb
     *            The string builder to append to.
     */
    protected void toString(StringBuilder sb) {
        // Subclass overrides call this first, so msgId and type always lead the property list.
        appendProperty(sb, "msgId", messageId);
        appendProperty(sb, "type", type);
    }
}
