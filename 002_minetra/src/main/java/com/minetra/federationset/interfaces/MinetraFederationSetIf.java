package com.minetra.federationset.interfaces;

import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraFederationFactoryIf;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.ReadableByteChannel;
import java.util.Map;

import javax.net.SocketFactory;

/**
 * Collection of federations
 */

public interface MinetraFederationSetIf {
    
    /**
     * Creates a federation set file by name, as the static factory method of the same name does.
     */
    void createFederationSet(String fileName) throws IOException;

    
    void deleteFederationSet(String fileName) throws IOException;

    
    /**
     * The connect string and page size are kept together with the name, as later returned by
     * getFederationMap.
     */
    void createFederation(String federationName, String connectString, int pageSize, String schemaDefinition) throws IOException;
    
    void deleteFederation(String federationName) throws IOException;

    
    /**
     * Restores a federation from a byte stream under the given name, with the path mapper deciding
     * where its files go.
     */
    void restoreFederation(ReadableByteChannel rbc, String federationName, MinetraFederationFactoryIf.PathMapper pathMapper) throws IOException;

    /**
     * Returns the mapping of federation names to connect-Strings.
     *
     * @return the federation name / connect-String map
     */
    Map<String, String> getFederationMap();

    /**
     * Returns the driver with the given name.
     *
     * @param name the name of the driver
     * @return the driver
     */
    
    MinetraDriverIf getFederation(String name);

    /**
     * Returns the mapping of nested federation set names to connect-Strings.
     *
     * @return the nested federation name / connect-String map
     */
    Map<String, String> getFederationSetMap();

    /**
     * Returns the given nested federation set.
     *
     * @param name the name of the nested federation set
     * @return the nested federation set
     */
    
    MinetraFederationSetIf getFederationSet(String name) throws IOException;

    /**
     * Sets the socket factory.
     *
     * @param factory the socket factory
     */
    void setSocketFactory(SocketFactory factory);

    /**
     * Accepts the given client socket connection.
     */
    void acceptConnection(Socket so);


    /**
     * Starts listening for connections on the given server socket in a separate thread.
     */
    void startListenerThread(ServerSocket ss);

    /**
     * The path mapper set here is the one getPathMapper returns.
     */
    void setPathMapper(MinetraFederationFactoryIf.PathMapper minetraPathMapper);

    MinetraFederationFactoryIf.PathMapper getPathMapper();
    
    /**
     * set replicator configuration string
     *
     */
    void configureReplicator(String fedName, String configString);
}
