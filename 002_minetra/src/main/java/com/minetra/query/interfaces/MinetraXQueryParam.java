/*
 * Holds one query parameter as a namespace URI, a local name and an iterator over its values.
 * Every constructor ends in the (uri, localname, Iterator) one, and the forms without a uri pass
 * null.
 */
package com.minetra.query.interfaces;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;

/**
 * A utility class for parameters in queries, follows the JDO-style.
 *
 * @deprecated Use {@link MinetraXQueryQueryIf#setVariable}.
 * @see MinetraXQueryQueryIf#setVariable
 */

@Deprecated
public class MinetraXQueryParam {

	private final String uri;
	private final String localName;
	private final Iterator<?> sequence;

	public MinetraXQueryParam(String localname, Iterator<?> sequence) {
		this(null, localname, sequence);
	}

	public MinetraXQueryParam(String uri, String localname, Iterator<?> sequence){
		this.uri = uri;
		this.localName = localname;
		this.sequence = sequence;
	}

	public MinetraXQueryParam(String localname, Object[] sequence) {
		this(null, localname, sequence);
	}

	/**
	 * Arrays.asList gives a view backed by the array, so elements changed before the iterator
	 * reaches them are seen.
	 */
	public MinetraXQueryParam(String uri, String localname, Object[] sequence) {
		this(uri, localname, Arrays.asList(sequence).iterator());
	}

	public MinetraXQueryParam(String localname, Object value) {
		this(null, localname, value);
	}

	/**
	 * An Object that is already an Iterator is kept as it is; anything else, null included,
	 * becomes a one-element sequence. A value whose static type is Object still reaches the
	 * Iterator branch at runtime.
	 */
	public MinetraXQueryParam(String uri, String localname, Object value) {
		this(uri, localname, value instanceof Iterator<?>
			? (Iterator<?>) value : Collections.singleton(value).iterator());
	}

	public MinetraXQueryParam(String localname, boolean value) {
		this(null, localname, value);
	}

	/**
	 * Each primitive form boxes its value and hands it to the Object constructor, so 5 becomes
	 * Integer 5 and then a single-element iterator.
	 */
	public MinetraXQueryParam(String uri, String localname, boolean value) {
		this(uri, localname, Boolean.valueOf(value));
	}

	public MinetraXQueryParam(String localname, float value) {
		this(null, localname, value);
	}

	public MinetraXQueryParam(String uri, String localname, float value) {
		this(uri, localname, Float.valueOf(value));
	}

	public MinetraXQueryParam(String localname, double value) {
		this(null, localname, value);
	}

	public MinetraXQueryParam(String uri, String localname, double value) {
		this(uri, localname, Double.valueOf(value));
	}

	public MinetraXQueryParam(String localname, long value) {
		this(null, localname, value);
	}

	public MinetraXQueryParam(String uri, String localname, long value) {
		this(uri, localname, Long.valueOf(value));
	}

	public MinetraXQueryParam(String localname, int value) {
		this(null, localname, value);
	}

	public MinetraXQueryParam(String uri, String localname, int value) {
		this(uri, localname, Integer.valueOf(value));
	}

	public String getUri() {
		return uri;
	}

	public String getLocalName() {
		return localName;
	}

	/**
	 * Returns the stored iterator itself, so its values can be read only once across all callers.
	 */
	public Iterator<?> getSequence() {
		return sequence;
	}

}
