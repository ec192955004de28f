package com.torberel.portal.pcd.pcm.builder;

/**
 * Stand-in for the interface of the content model's object builder service, which registers
 * the content model's aspects with the content directory.
 */
public interface IPcmObjectService {
}
