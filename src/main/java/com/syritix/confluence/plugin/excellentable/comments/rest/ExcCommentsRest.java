package com.syritix.confluence.plugin.excellentable.comments.rest;

import static javax.ws.rs.core.Response.Status.FORBIDDEN;
import static javax.ws.rs.core.Response.Status.NOT_ACCEPTABLE;
import static javax.ws.rs.core.Response.Status.NOT_FOUND;
import static javax.ws.rs.core.Response.Status.UNAUTHORIZED;

import com.syritix.confluence.plugin.excellentable.comments.ao.ExcComments;
import com.syritix.confluence.plugin.excellentable.comments.model.ExcCommentsModel;
import com.syritix.confluence.plugin.excellentable.comments.model.ExcCommentsRestErrorModel;
import com.syritix.confluence.plugin.excellentable.comments.model.ExcCommentsRestSuccessModel;
import com.syritix.confluence.plugin.excellentable.comments.service.ExcCommentsService;
import com.syritix.confluence.plugin.excellentable.permission.ExcPermissionManager;
import com.syritix.confluence.plugin.excellentable.service.TableReader;
import com.google.gson.JsonObject;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * REST resource under /comments. Most handlers resolve excId to the table UUID, then check
 * permission through the JSON returned by ExcPermissionManager (keys "status", "status-code",
 * "message"), then call the service.
 */
@Path("/comments")
@Component
public class ExcCommentsRest {

    @Autowired
    private ExcCommentsService excCommentsService;

    @Autowired
    private ExcPermissionManager excPermissionManager;
        
    @Autowired 
    private TableReader tableReader;
    
    private static final Logger LOGGER = LoggerFactory.getLogger(ExcCommentsRest.class);

    /**
     * Used when a request leaves replyCount out. JAX-RS gives a missing int query param the value
     * 0, and 0 is replaced by this value.
     */
    public static final int DEFAULT_REPLY_COUNT = 20;

    /**
     * Fixed page size for every comment list endpoint. Clients can choose the start index but not
     * the count.
     */
    public static final int DEFAULT_COMMENT_COUNT = 5;

    /**
     * Method Description : Adds a new comment, or a reply to the comment with the given commentId
     * @param excCommentsModel, payload example : { "excId":"270a790c-4f34-4194-9d26-c9275067d7f7", "excSheetId":"sheet0",
     * "message": "This needs some setting", "userMentions" : [] }
     * @param commentId, the ID of the comment to reply to, or blank to add a new comment
     * @return javax.ws.rs.core.Response
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({ MediaType.APPLICATION_JSON })
    public Response addCommentsOrReplies(ExcCommentsModel excCommentsModel, @QueryParam("commentId") String commentId) {
        ExcCommentsRestErrorModel errorModel = new ExcCommentsRestErrorModel();
        String excId = excCommentsModel.getExcId();
        // A blank excId (null, empty or whitespace) is answered with 403 before any lookup.
        if (StringUtils.isBlank(excId)) {
            errorModel.setErrorMessage("Missing excellentable Id (excId) in the payload to add comment or reply");
            return Response.status(FORBIDDEN).entity(errorModel).build();
        }
        
        //if the excId is an excellentable reference, derive the unique excId to be used in comment's AO
        excId = tableReader.getExcellentableUuid(excId); 
        // Writes the resolved UUID back into the payload, so the service stores the UUID and not
        // the reference the client sent.
        excCommentsModel.setExcId(excId);
        //Check if user has edit permissions on the excellentable (required to add replies to comment) by using the 
        //permission manager's shared method
        JsonObject excPermissionJson = excPermissionManager.hasPermissionOnExcellentableById(excId, "EDIT");
        LOGGER.debug("JSON Returned by the permissions manager is  : " + excPermissionJson.toString());
        // The permission JSON must contain a boolean "status". A missing key makes get() return
        // null and this line throw.
        boolean excPermissionStatus = excPermissionJson.get("status").getAsBoolean();
        if (!excPermissionStatus) {
            String statusCode = excPermissionJson.get("status-code").getAsString();
            JsonObject messageJson = excPermissionJson.get("message").getAsJsonObject();
            String errorMessage = messageJson.get("errorMessage").getAsString();
            errorModel.setErrorMessage(errorMessage);
            // The status codes arrive as strings, so they are compared with the string form of 404
            // and 401.
            if (Integer.toString(NOT_FOUND.getStatusCode()).equals(statusCode) ) {
                return Response.status(NOT_FOUND).entity(errorModel).build();
            }
            if (Integer.toString(UNAUTHORIZED.getStatusCode()).equals(statusCode) ) {
                return Response.status(UNAUTHORIZED).entity(errorModel).build();
            }
        }
        // A blank commentId starts a new top-level comment, and only a new comment requires
        // excSheetId. A reply only requires that its parent exists.
        if (StringUtils.isBlank(commentId)) {
            String excSheetId = excCommentsModel.getExcSheetId();            
            if (StringUtils.isBlank(excSheetId)) {
                errorModel.setErrorMessage("Please ensure ALL of the following values are provided in the payload : excId, excSheetId");
                return Response.status(FORBIDDEN).entity(errorModel).build();
            }
       }
       else {
            ExcComments[] excComments = this.excCommentsService.getExcCommentById(commentId);            
           // An empty array means no comment has that id, so a reply to an unknown parent gets 404
           // before anything is written.
           if (excComments.length == 0) {
                errorModel.setErrorMessage("No Comment found with the ID " + commentId + " for creating a reply");
                return Response.status(NOT_FOUND).entity(errorModel).build();    
            }     
       }
        //If no commentId is supplied, a new comment is added by passing a null commentId 
        //else a reply to a particular comment with the commentId is made
        ExcCommentsModel responseModel = this.excCommentsService.addExcComment(excCommentsModel, commentId);    
	    return Response.ok(responseModel).build();
    }
    
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @javax.ws.rs.Path("/{id}")
    public Response getCommentWithReplies(@PathParam("id") String commentId,
            @QueryParam("replyStartIndex") int replyStartIndex, @QueryParam("replyCount") int replyCount) {
        // Covers both an explicit replyCount=0 and a missing parameter. For example, GET
        // /comments/{id} with no params reads from index 0 with count 20.
        if (replyCount == 0) {
            replyCount = DEFAULT_REPLY_COUNT;
        }
        ExcCommentsModel excCommentsModel = excCommentsService.getExcComment(commentId, replyStartIndex, replyCount);
        // Not-found is answered before any permission check, since the excId is only known from
        // the loaded comment.
        if (excCommentsModel == null) {
            ExcCommentsRestErrorModel errorModel = new ExcCommentsRestErrorModel();
            errorModel.setErrorMessage("Comment not found");
            return Response.status(NOT_FOUND).entity(errorModel).build();
        } else {
            //Check if user has view permissions on the excellentable (required to view replies to comment) by using the
            //permission manager's shared method
            if (excCommentsModel.getExcId() != null) {
                // The view check uses the excId stored on the comment itself. When a comment has
                // no excId, this step is skipped.
                Response viewPermissionsResponse = checkExcellentablePermissionsForViewingComments(excCommentsModel.getExcId(), new ExcCommentsRestErrorModel());
                if (viewPermissionsResponse != null) {
                    return viewPermissionsResponse;
                }
            }
        }
        return Response.ok(excCommentsModel).build();
    }
    
    /**
	 * Edit or resolve a Comment by updating corresponding fields 
	 * @param excCommentsModel, The JSON payload that contains all the fields to be updated : E.g Message, resolved, excCellDeleted 
	 * @param commentId, the ID of the comment or reply to be updated
	 * @return an error response if no such comment/reply with the provided commentId is found, or if the update is not permitted
	 */
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({ MediaType.APPLICATION_JSON })
    @javax.ws.rs.Path("/{id}")
    public Response updateCommentOrReplies(ExcCommentsModel excCommentsModel, @PathParam("id") String commentId) {
        // excCellDeleted must be sent alone. For example, {"excCellDeleted":true,"resolved":false}
        // gets 406. A blank message does not count as sent.
        String updatedMessage = excCommentsModel.getMessage();
        Boolean resolved = excCommentsModel.isResolved();
        Boolean excCellDeleted = excCommentsModel.isExcCellDeleted();
        if (excCellDeleted != null && (StringUtils.isNotBlank(updatedMessage) || resolved != null)) {
            ExcCommentsRestErrorModel errorModel = new ExcCommentsRestErrorModel();
            errorModel.setErrorMessage("Please do not send message and resolved keys with excCellDeleted key");
            return Response.status(NOT_ACCEPTABLE).entity(errorModel).build();
        }
        
        //Check if user has edit permissions on the excellentable (required to add update/resolve replies/comment to comment) by using the
        //permission manager's shared method
        //Returns an error response if required edit permissions on excellentable are not available
        Response excPermissionsErrorResponse = checkExcellentableLevelEditPermissions(commentId);
        // This step also answers 404 when commentId matches no comment, so the service update only
        // runs for a single existing comment.
        if (excPermissionsErrorResponse != null) {
            return excPermissionsErrorResponse;
        }
        
        ExcCommentsModel responseModel = this.excCommentsService.updateExcComment(excCommentsModel, commentId);
        // A null result means the service refused or could not apply the update, which is reported
        // as 403.
        if (responseModel != null ) {
            return Response.ok(responseModel).build();
        }
        ExcCommentsRestErrorModel errorModel = new ExcCommentsRestErrorModel();
        errorModel.setErrorMessage("You are not authorized to update/resolve this message");
        return Response.status(FORBIDDEN).entity(errorModel).build();
    }
    
    /**
	 * Delete a comment or reply from the system  
	 * @param commentId, the ID of the comment or reply to be deleted
	 * @return an error response if no such comment/reply to be deleted exists in the system 
	 */
    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    @javax.ws.rs.Path("/{id}")
    public Response deleteCommentWithReplies(@PathParam("id") String commentId) {     
        //Check if user has edit permissions on the excellentable (required to add update/resolve replies/comment to comment) by using the
        //permission manager's shared method
        //Returns an error response if required edit permissions on excellentable are not available
        Response excPermissionsErrorResponse = checkExcellentableLevelEditPermissions(commentId);
        // Runs before deletion. It gives 404 for an unknown id and 401 without EDIT permission on
        // the comment's table.
        if (excPermissionsErrorResponse != null) {
            return excPermissionsErrorResponse;
        }
        // False from the service covers both "not found" and "not allowed", so both are reported
        // as 404.
        if(!excCommentsService.deleteExcComment(commentId)) {
            ExcCommentsRestErrorModel errorModel = new ExcCommentsRestErrorModel();
            errorModel.setErrorMessage("Comment/Reply not found OR You do not have permissions to remove this comment/reply");
            return Response.status(NOT_FOUND).entity(errorModel).build(); 
        }
        ExcCommentsRestSuccessModel successModel = new ExcCommentsRestSuccessModel();
        successModel.setSuccessMessage("Comment/Reply Deleted Successfully");
        return Response.ok(successModel).build();

    }

    /**
     * Lists comments of one table, page size DEFAULT_COMMENT_COUNT. A missing commentStartIndex
     * reads as 0.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getCommentsWithReplies(@QueryParam("excId") String excId,
            @QueryParam("excSheetId") String excSheetId, @QueryParam("commentStartIndex") int commentStartIndex,
            @QueryParam("resolved") Boolean resolved) {
                
        ExcCommentsRestErrorModel errorModel = new ExcCommentsRestErrorModel();

        // Blank excId is rejected here. The /authorMentions and /mentions handlers reject only
        // null.
        if (StringUtils.isBlank(excId)) {
            errorModel.setErrorMessage("Excellentable ID is mandatory, please provide a valid excellentable ID");
            return Response.status(FORBIDDEN).entity(errorModel).build();
        }

        //if the excId is an excellentable reference, derive the unique excId to be used in comment's AO
        excId = tableReader.getExcellentableUuid(excId); 
        
        //Check if user has view permissions on the excellentable (required to view replies to comment) by using the
        //permission manager's shared method
        Response viewPermissionsResponse = checkExcellentablePermissionsForViewingComments(excId, errorModel);
        if (viewPermissionsResponse != null) {
            return viewPermissionsResponse;
        }
        
        List<ExcCommentsModel> excCommentsModel;
        // A missing resolved param calls the service overload that takes no resolved filter.
        if (resolved != null) {
            excCommentsModel = excCommentsService.getExcComments(excId, excSheetId, commentStartIndex,
                    DEFAULT_COMMENT_COUNT, resolved);
        } else {
            excCommentsModel = excCommentsService.getExcComments(excId, excSheetId, commentStartIndex,
                    DEFAULT_COMMENT_COUNT);
        }
        return Response.ok(excCommentsModel).build();
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @javax.ws.rs.Path("/authorMentions")
    public Response getCommentsWithRepliesForLoggedInUser(@QueryParam("excId") String excId,
            @QueryParam("excSheetId") String excSheetId, @QueryParam("commentStartIndex") int commentStartIndex,
            @QueryParam("resolved") Boolean resolved) {
                
            ExcCommentsRestErrorModel errorModel = new ExcCommentsRestErrorModel();
            if (excId == null) {
                errorModel.setErrorMessage("Excellentable ID is mandatory, please provide a valid excellentable ID");
                return Response.status(FORBIDDEN).entity(errorModel).build();
            }
            // Unlike the plain list endpoint, resolved is required here, and a missing value gets
            // 403.
            if (resolved == null) {
                errorModel.setErrorMessage("Missing Resolved parameter, please set send with value false for open comments");
                return Response.status(FORBIDDEN).entity(errorModel).build();
            }
            //if the excId is an excellentable reference, derive the unique excId to be used in comment's AO
            excId = tableReader.getExcellentableUuid(excId); 
            //Check if user has view permissions on the excellentable (required to view replies to comment) by using the
            //permission manager's shared method
            Response viewPermissionsResponse = checkExcellentablePermissionsForViewingComments(excId, errorModel);
            if (viewPermissionsResponse != null) {
                return viewPermissionsResponse;
            }
            List<ExcCommentsModel> excCommentsModel = null;
            if (resolved != null) {
                excCommentsModel = excCommentsService.getExcCommentsOfLoggedInUser(excId, excSheetId, commentStartIndex,
                        DEFAULT_COMMENT_COUNT, resolved);
            }
            return Response.ok(excCommentsModel).build();
    }     
    

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @javax.ws.rs.Path("/mentions")
    public Response getUserMentionsCommentThreads(@QueryParam("excId") String excId,
            @QueryParam("excSheetId") String excSheetId, @QueryParam("commentStartIndex") int commentStartIndex,
            @QueryParam("resolved") Boolean resolved) {
                
            ExcCommentsRestErrorModel errorModel = new ExcCommentsRestErrorModel();
            if (excId == null) {
                errorModel.setErrorMessage("Excellentable ID is mandatory, please provide a valid excellentable ID");
                return Response.status(FORBIDDEN).entity(errorModel).build();
            }
            if (resolved == null) {
                errorModel.setErrorMessage("Missing Resolved parameter, please set send with value false for open comments");
                return Response.status(FORBIDDEN).entity(errorModel).build();
            }
            //if the excId is an excellentable reference, derive the unique excId to be used in comment's AO
            excId = tableReader.getExcellentableUuid(excId); 
            //Check if user has view permissions on the excellentable (required to view replies to comment) by using the
            //permission manager's shared method
            Response viewPermissionsResponse = checkExcellentablePermissionsForViewingComments(excId, errorModel);
            if (viewPermissionsResponse != null) {
                return viewPermissionsResponse;
            }
            List<ExcCommentsModel> excCommentsModel = excCommentsService.getExcCommentsOfLoggedInUserMention(excId,
                    excSheetId, commentStartIndex, DEFAULT_COMMENT_COUNT, resolved);
            return Response.ok(excCommentsModel).build();
    }
    
    /**
     * Checks VIEW permission. A response is returned only when status-code is "401". Every other
     * outcome, including other failure codes, returns null and the caller continues.
     */
    private Response checkExcellentablePermissionsForViewingComments(@QueryParam("excId") String excId, ExcCommentsRestErrorModel errorModel) {
        JsonObject excPermissionJson = excPermissionManager.hasPermissionOnExcellentableById(excId, "VIEW");
        boolean excPermissionStatus = excPermissionJson.get("status").getAsBoolean();
        if (!excPermissionStatus) {
            String statusCode = excPermissionJson.get("status-code").getAsString();
            if (Integer.toString(UNAUTHORIZED.getStatusCode()).equals(statusCode) ) {
                // Fills the caller's errorModel, so the message set here replaces anything the
                // caller put there earlier.
                errorModel.setErrorMessage("You are not authorized to view the comment(s)");
                return Response.status(UNAUTHORIZED).entity(errorModel).build();
            }
        }
        return null;
    }

     /**
     * This method will check for the required (EDIT) permissions on the excellentable before a update/delete of
     * comment/reply is allowed, and return null if success or an error response if permission fails
     * @param commentId
     * @return if permissions are available (success) return null, otherwise return an error response
     */
    private Response checkExcellentableLevelEditPermissions(String commentId) {
        ExcComments[] excComments = excCommentsService.getExcCommentById(commentId);
        // Exactly one match is required. Zero rows, or more than one, fall through to 404.
        if (excComments.length == 1) {
            JsonObject excPermissionJson = excPermissionManager.hasPermissionOnExcellentableById(excComments[0].getExcId(),
                    "EDIT");
            LOGGER.debug("JSON Returned by the permissions manager for comment/reply deletion is  : "
                    + excPermissionJson.toString());
            boolean excPermissionStatus = excPermissionJson.get("status").getAsBoolean();
            if (!excPermissionStatus) {
                ExcCommentsRestErrorModel errorModel = new ExcCommentsRestErrorModel();
                errorModel.setErrorMessage("You are not authorized to delete/update comments or replies from this excellentable");
                // The same 401 message is used for both update and delete, since PUT and DELETE
                // share this check.
                return Response.status(UNAUTHORIZED).entity(errorModel).build();
            }
            return null;
        }
        ExcCommentsRestErrorModel errorModel = new ExcCommentsRestErrorModel();
        errorModel.setErrorMessage("Comment/Reply not found");
        return Response.status(NOT_FOUND).entity(errorModel).build();

    }
}
