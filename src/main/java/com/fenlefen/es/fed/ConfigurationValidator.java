package com.fenlefen.es.fed;

import com.fenlefen.es.EntityStoreException;

/**
 *
 * Contract for overriding the default configuration validation. The configuration
 * validator is responsible for verifying that the configuration of all
 * of the stores in an assembly are consistent. This interface provides 
 * methods to provide access to the stores to compare, along with a method
 * that returns a collection of indications as to the context within which the
 * validation is being performed.
 *
 */
public interface ConfigurationValidator {


    /**
     * This method verifies that the configurations of the specified stores are
     * consistent. Note that the comparison order is important as which is consistent
     * with which is dependent on the implementation of the strategy. Other peculiarities
     * of implementations of this method should be noted. This method must throw an exception
     * if the configurations for the two stores are not consistent.
     *
     * @param first the identifier for the first store in the comparison
     * @param second the identifier for the second store in the comparison
     * @throws EntityStoreException if the configurations are not consistent
     */
    void validate(FSInfo first,FSInfo second) throws EntityStoreException;
    
    /**
     * This method is used to provide a list of paths to nodes in the stores
     * that this strategy is dependent on. The system will take care of resolving
     * the correct nodes on each of the stores being validated so that comparisons
     * between stores are easy.The indications should be provided in a shorthand format
     * that is universal for all of the stores included in the comparison.
     *
     * The paths are specified in the order that they are needed in the validate method
     * implementation.
     *
     * Note if this method does not list any indications, no contextual information
     * will be provided to the validation process.
     * @return a list of paths or <code>null</code> if no contextual information
     * is needed to perform the validation.
     */
    String[] requiresNodes();

}
