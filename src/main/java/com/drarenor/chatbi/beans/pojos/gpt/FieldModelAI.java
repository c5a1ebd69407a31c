package com.drarenor.chatbi.beans.pojos.gpt;

import lombok.Data;

/**
 * A field of a ModelAI table; only its title goes into the knowledge base.
 */
@Data
public class FieldModelAI {

    private String title;
}
