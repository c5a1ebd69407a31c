/*
 * Holds the knowledge id and application code that identify a deletion.
 */
package com.drarenor.chatbi.beans.pojos.personalKnowledge;

import lombok.Data;

@Data
public class PersonalKnowledgeDeleteRequest {

    private String kgId;

    private String applicationCode;
}
