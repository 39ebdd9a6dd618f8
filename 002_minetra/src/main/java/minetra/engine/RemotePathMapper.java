/*
 * Maps storage paths by exchanging serialized messages with a federation server. getPath sends the
 * original path, database name and segment id as a MapperData object, closes the output, then
 * reads the reply. Every reply must carry protocol version 2 and request type 10. The path is the
 * first of its serialized arguments.
 */
package minetra.engine;

import com.minetra.core.interfaces.MinetraFederationFactoryIf;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public final class RemotePathMapper implements MinetraFederationFactoryIf.PathMapper
{
	private final FederationSetServer server;

	public RemotePathMapper(FederationSetServer server) throws IOException
	{
		this.server = server;

		// Construction consumes one reply from the server, which is expected to carry a null path.
		String reply = readReply();
		assert reply == null : reply; // No path was mapped
	}

	private String readReply() throws IOException
	{
		try
		{
			ObjectInputStream in = server.openInput();
			// The filter admits java.lang.String and rejects every other class before it is
			// deserialized.
			in.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.lang.String;!*"));
			int version = in.readInt();
			if (version != 2)
			{
				throw new IllegalArgumentException("Incorrect protocol version");
			}

			int type = in.readByte();
			if (type != 10)
			{
				throw new IllegalArgumentException("Unexpected request type " + type);
			}

			// The argument count comes from the stream, and only the first argument is returned.
			int nargs = in.readInt();
			Object[] args = new Object[nargs];
			for (int i = 0; i < nargs; i++)
			{
				args[i] = in.readObject();
			}
			String mapperReply = (String) args[0];
			return mapperReply;
		}
		catch (ClassNotFoundException cnfe)
		{
			// Unknown classes are reported as an IOException subtype, keeping the original
			// exception as the cause.
			InvalidClassException ioe = new InvalidClassException("Returned unknown class");
			ioe.initCause(cnfe);
			throw ioe;
		}
	}

	public String getPath(String originalPath, String databaseName, String segmentId) throws IOException
	{
		MapperData data = new MapperData(originalPath, databaseName, segmentId);

		ObjectOutputStream out = server.openOutput();
		out.writeObject(data);
		// The output is closed before reading, so the request is complete before the reply is
		// awaited.
		out.close();

		String reply = readReply();
		return reply;
	}

	static final class MapperData implements Serializable
	{
		private String originalPath;

		private String databaseName;

		private String segmentId;

		public MapperData(String originalPath, String databaseName, String segmentId)
		{
			this.originalPath = originalPath;
			this.databaseName = databaseName;
			this.segmentId = segmentId;
		}

		/**
		 * Replays the stored request against whatever mapper is passed in.
		 */
		public String resolve(MinetraFederationFactoryIf.PathMapper mapper) throws IOException
		{
			return mapper.getPath(originalPath, databaseName, segmentId);
		}
	}
}
