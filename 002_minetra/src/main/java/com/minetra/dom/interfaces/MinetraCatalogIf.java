package com.minetra.dom.interfaces;

import com.minetra.core.interfaces.MinetraGrammarPoolIf;
import com.minetra.core.interfaces.MinetraObjectIf;
import com.minetra.util.interfaces.IterableIterator;

import org.w3c.dom.as.ASDOMBuilder;
import org.w3c.dom.as.ASModel;
import org.w3c.dom.as.DOMASWriter;
import org.w3c.dom.ls.DOMImplementationLS;

/**
 * Catalogs contain IDs associated with ASModels.
 */
public interface MinetraCatalogIf extends DOMImplementationLS, MinetraObjectIf {
	
	/**
	 * Associates a public id with an ASModel.
	 * 
	 * @param publicId
	 * @param asModel
	 */
	void setPublicId(String publicId, ASModel asModel);

	
	/**
	 * Associates a system id with an ASModel.
	 * 
	 * @param systemId
	 * @param asModel
	 */
	void setSystemId(String systemId, ASModel asModel);
	/**
	 * Associates a schema id with an ASModel.
	 * 
	 * @param schemaId
	 * @param asModel
	 */
	void setSchemaId(String schemaId, ASModel asModel);
	
	/**
	 * Determines whether there is an asModel with the corresponding id
	 * 
	 * @param publicId
	 * @return true if exists
	 */
	boolean publicIdExists(String publicId);
	/**
	 * 
	 * @param publicId
	 * @param readOnly
	 * @return whether the publicId exists
	 */
	boolean publicIdExists(String publicId, boolean readOnly);
	
	/**
	 * ...id may be either system, public or schema
	 * @param id
	 * @param asModelId
	 * @return whether id exists
	 */
	boolean idExists(String id, boolean asModelId);
	
	/**
	 * @param readOnly
	 * @return an iterator that iterates over all publicIds for all asModels
	 */
	IterableIterator<String> getPublicIds(boolean readOnly);
	
	/**
	 * @return an iterator over all publicIds
	 */
	IterableIterator<String> getPublicIds();
	/**
	 * Return an iterator over IDs.
	 * @param publicId
	 * @param id
	 * @return an iterator
	 */
	IterableIterator<String> getIds(String publicId, boolean id);
	
	/**
	 * 
	 * @param asModelId
	 * @return an iterator over IDs
	 */
	IterableIterator<String> getIds(boolean asModelId);
	
	/**
	 * Return an iterator over all ASModels in this catalog.
	 * @return an iterator
	 */
	IterableIterator<ASModel> getASModels();
	
	/**
	 * Return an iterator over ASModels in this catalog.
	 * @param asModelId
	 * @return an iterator
	 */
	IterableIterator<ASModel> getASModels(boolean asModelId);

	/**
	 * Get one ASModel with a public id equal to supplied publicId.
	 * 
	 * @param publicId
	 * @return asModel
	 */
	ASModel getASModelByPublicId(String publicId);
	
	/**
	 * Get one ASModel with a public id equal to supplied publicId.
	 * 
	 * @param publicId
	 * @param readOnly
	 * @return asModel
	 */
	ASModel getASModelByPublicId(String publicId, boolean readOnly);
	
	/**
	 * Get one ASModel with id equal to supplied id.
	 * 
	 * @param id
	 * @param asModelId
	 * @return an asModel
	 */
	ASModel getASModelById(String id, boolean asModelId);
	
	/**
	 * Adds an ASModel to this catalog.
	 * 
	 * @param model
	 */
	void addASModel(ASModel model);

	
	/**
	 * Removes an ASModel from this catalog.
	 * 
	 * @param model
	 */
	void removeASModel(ASModel model);
	
	/**
	 * Sets the specified ASModel as default ASModel for this Catalog.
	 * 
	 * @param model
	 */
	void setDefaultASModel(ASModel model);
	/**
	 * Return the default asmodel (set with setDefaultASModel) 
	 * @return default asmodel
	 */
	ASModel getDefaultASModel();
	
	/**
	 * Fetch an asModel by its catalogId.
	 * 
	 * @param catalogId
	 * @return an asModel
	 */
	ASModel getASModelByCatalogId(long catalogId);
	
	/**
	 * Creates a builder that reads schema and DTD models into this catalog, as declared by
	 * ASModel-based DOM abstract schemas. The return type is the plain DOM interface, so
	 * X-Hive-specific behaviour is not exposed through the signature.
	 */
	ASDOMBuilder createASDOMBuilder();
	
	/**
	 * Creates a writer for the ASModels held in this catalog. It is the counterpart of
	 * createASDOMBuilder, so a model written with it is meant to be read back through a builder
	 * from the same catalog.
	 */
	DOMASWriter createDOMASWriter();

    /**
     * Returns the grammar pool tied to this catalog. Parsers that resolve grammars through the
     * catalog can reuse parsed models from it instead of building them again for every document.
     */
    MinetraGrammarPoolIf getGrammarPool();
    
    /**
     * 
     * @param asModel
     * @return all documents depending on asModel
     */
    IterableIterator< ? extends MinetraDocumentIf> getDocumentsUsingASModel(ASModel asModel);
}
