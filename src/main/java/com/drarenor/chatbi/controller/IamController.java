/*
 * Exposes two HTTP endpoints under the "iam" path that pass tenant listing and tenant switching to
 * the injected IamService, wrapping each result with ResultBean.ok. Exceptions from the service
 * are not caught here.
 */
package com.drarenor.chatbi.controller;

import com.drarenor.chatbi.beans.ResultBean;
import com.drarenor.chatbi.service.IamService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("iam")
@Api(value = "IAMcontroller", tags = "IAM接口")
public class IamController {

    @Autowired
    private IamService iamService;

    @GetMapping("/getTenants")
    @ApiOperation(value = "获取租户列表")
    public ResultBean<Object> getTenants() throws Exception {
        // Takes no input; the service's return value goes into the response untouched.
        return ResultBean.ok(iamService.getTenants());
    }

    @PostMapping("/changeTenant")
    @ApiOperation(value = "切换租户")
    public ResultBean<Object> changeTenant(@RequestParam String tenantId) throws Exception {
        // tenantId is a required request parameter, so Spring rejects a request without it before
        // this call runs.
        return ResultBean.ok(iamService.changeTenant(tenantId));
    }


}
