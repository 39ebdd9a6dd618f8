package com.minetra.error;

/**
 * This class simplifies checking of parameters in public methods.
 * Use the paramNotNull method to check for null
 * parameters and an appropriate exception will be thrown.
 */
public final class Assert
{
  /**
   * Only static checks are offered, so the constructor is private and the class is final.
   */
  private Assert()  {  // No instances allowed.
  } //private Assert()


  /** Throw a custom exception if supplied value is <code>null</code>.
   * @param value The value to check.
   * @param tag The exception tag to use.
   * @throws MinetraException if the value is <code>null</code>. */
  static public void notNull( final Object value, final int tag )
  {
    // The exception carries only the tag, with no message parameters.
    if( null == value )
      throw new MinetraException(tag);
  } //static public void notNull( Object value, int tag )


  /** Throw a custom exception if supplied string is empty.
   * @param value The value to check.
   * @param tag The exception tag to use.
   * @throws MinetraException if the value is the empty string. */
  static public void notEmpty( final String value, final int tag )
  {
    // The value must be non-null: equals is called on it directly, so unlike paramNotEmpty a null
    // here gives a NullPointerException, not an MinetraException.
    if( value.equals("") )
      throw new MinetraException(tag);
  } //static public void notEmpty( String value, int tag )


  /** Throw a custom exception if supplied value is not <code>null</code>.
   * @param value The value to check.
   * @param tag The exception tag to use.
   * @throws MinetraException if the value is not <code>null</code>. */
  static public void isNull( final Object value, final int tag )
  {
    // This is the inverse of notNull: any non-null value fails.
    if( null != value )
      throw new MinetraException(tag);
  } //static public void isNull( Object value, int tag )


  /** Throw a custom exception if supplied parameter is not <code>true</code>
   * @param value A boolean to check for
   * @param tag The exception tag to use
   * @throws MinetraException if the value is <code>false</code>. */
  static public void isTrue( final boolean value, final int tag )
  {
    if( !value )
      throw new MinetraException(tag);
  } //static public void isTrue( boolean value, int tag )


  /** Throw a custom exception if supplied parameter is not <code>true</code>
   * @param value A boolean to check for
   * @param tag The exception tag to use
   * @param message Parameter inserted into the exception message
   * @throws MinetraException if the value is <code>false</code>. */
  static public void isTrue( final boolean value, final int tag, final String message )
  {
    // The message becomes the single {0} parameter of the tag's bundle text.
    if( !value )
      throw new MinetraException(tag, message);
  } //static public void isTrue( boolean value, int tag, String message )


  /** Throw a custom exception if supplied parameter is not <code>false</code>
   * @param value A boolean to check for
   * @param tag The exception tag to use
   * @throws MinetraException if the value is <code>true</code>. */
  static public void isFalse( final boolean value, final int tag )
  {
    if( value )
      throw new MinetraException(tag);
  } //static public void isFalse( boolean value, int tag )


  /** Throw a custom exception if supplied parameter is not <code>false</code>
   * @param value A boolean to check for
   * @param tag The exception tag to use
   * @param message Parameter inserted into the exception message
   * @throws MinetraException if the value is <code>true</code>. */
  static public void isFalse( final boolean value, final int tag, final String message )
  {
    if( value )
      throw new MinetraException(tag, message);
  } //static public void isFalse( boolean value, int tag, String message )


  /** Throw an INVALID_PARAMETER exception if supplied parameter is <code>null</code>.
   * @param value The parameter value.
   * @param paramName The parameter name.
   * @throws MinetraException if the value is <code>null</code>. */
  static public void paramNotNull( final Object value, final String paramName )
  {
    // The parameter name is passed as the only message parameter, so the INVALID_PARAMETER text
    // can name which argument was null.
    if( null == value )
      throw new MinetraException(MinetraException.INVALID_PARAMETER, paramName);
  } //static public void paramNotNull( Object value, String paramName )


  /** Throw an INVALID_PARAMETER exception if supplied parameter is the empty string.
   * A <code>null</code> value is accepted.
   * @param value The parameter value.
   * @param paramName The parameter name.
   * @throws MinetraException if the value is the empty string. */
  static public void paramNotEmpty( final String value, final String paramName )
  {
    // Only "" is rejected and null passes. To reject both, call paramNotNull first.
    if( ((null != value) && value.equals("") ) )
      throw new MinetraException(MinetraException.INVALID_PARAMETER, paramName);
  } //static public void paramNotEmpty( String value, String paramName )

} //public final class Assert
