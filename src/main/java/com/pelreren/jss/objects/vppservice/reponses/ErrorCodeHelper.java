/*
 * Both getErrorCode overloads read a missing error number as 0. The hasErrorCode checks compare
 * that value with the code of an ErrorCodes constant, so a missing number matches only a constant
 * whose code is 0.
 */
package com.pelreren.jss.objects.vppservice.reponses;

import com.pelreren.jss.objects.vppservice.VppServiceConnection;
import com.pelreren.jss.objects.vppservice.VppServiceResponse;

/**
 * Reads the error number of a VPP service answer or of one result of a licence batch; 0 means no
 * error.
 */
public class ErrorCodeHelper
{
    private ErrorCodeHelper()
    {
    }

    public static int getErrorCode(VppServiceResponse response)
    {
        return response.getErrorNumber() == null ? 0 : response.getErrorNumber();
    }

    public static int getErrorCode(ManageLicensesByAdamIdResponse.Result result)
    {
        return result.getErrorNumber() == null ? 0 : result.getErrorNumber();
    }

    public static boolean hasError(ManageLicensesByAdamIdResponse.Result result)
    {
        // A result counts as failed when its number is nonzero or it has any error message. A
        // message with a missing or 0 number therefore still counts as an error.
        return getErrorCode(result) != 0 || result.getErrorMessage() != null;
    }

    public static boolean hasErrorCode(VppServiceResponse response, VppServiceConnection.ErrorCodes code)
    {
        return getErrorCode(response) == code.getCode();
    }

    public static boolean hasErrorCode(ManageLicensesByAdamIdResponse.Result result, VppServiceConnection.ErrorCodes code)
    {
        return getErrorCode(result) == code.getCode();
    }
}
