package ralravan.wargameconstructor2.data;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

public class Serializer {
	/**
	 * Returns the Java-serialized bytes of o, or null if writing fails. Everything reachable from
	 * o must be Serializable; otherwise writeObject throws, and that is logged here rather than
	 * thrown.
	 */
	public static byte[] serializeObject(Object o)
	  {
	    ByteArrayOutputStream bos = new ByteArrayOutputStream();
	    try
	    {
	      ObjectOutput out = new ObjectOutputStream(bos);
	      out.writeObject(o);
	      out.close();

	      // Get the bytes of the serialized object
	      byte[] buf = bos.toByteArray();

	      return buf;
	    }
	    catch(IOException ioe)
	    {
	      Log.e("serializeObject", "error", ioe);

	      return null;
	    }
	  }

	  /**
	   * Returns null on a corrupt stream or an unknown class. Only the app's own classes and
	   * java.lang and java.util types are read; any other class counts as corrupt. Transient
	   * fields come back as defaults, so callers must rebuild them.
	   */
	  public static Object deserializeObject(byte[] b)
	  {
	    try
	    {
	      ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(b)) {
	        @Override
	        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
	        {
	          String name = desc.getName().replaceFirst("^\\[+L?", "");
	          if (name.contains(".") && !name.startsWith("ralravan.wargameconstructor2.") && !name.startsWith("java.lang.") && !name.startsWith("java.util."))
	            throw new InvalidClassException(desc.getName(), "not a scenario class");
	          return super.resolveClass(desc);
	        }
	      };
	      Object object = in.readObject();
	      in.close();

	      return object;
	    }
	    catch(ClassNotFoundException cnfe)
	    {
	      Log.e("deserializeObject", "class not found error", cnfe);

	      return null;
	    }
	    catch(IOException ioe)
	    {
	      Log.e("deserializeObject", "io error", ioe);

	      return null;
	    }
	  }
}
